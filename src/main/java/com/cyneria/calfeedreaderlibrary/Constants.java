package com.cyneria.calfeedreaderlibrary;

/**
 * Holds the account type used to look up feed accounts.
 */
final class Constants {

    public static String getAccountType() {
        return authenticatorAccountType;
    }

    /**
     * Must be set before showChooseAccountDialog queries accounts by this type.
     */
    public static String authenticatorAccountType = "";
}
