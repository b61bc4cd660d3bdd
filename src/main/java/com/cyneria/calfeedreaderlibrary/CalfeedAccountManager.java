package com.cyneria.calfeedreaderlibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

import timber.log.Timber;

import de.pridaren.werkself.mobile.android.R;

/**
 * Wraps AccountManager so a calendar feed maps to exactly one system account whose name is the
 * calendar name. Each user-facing failure is reported with a Toast rather than thrown.
 */
class CalfeedAccountManager {

    private final Context context;
    private final SyncManager syncManager;

    CalfeedAccountManager(Context context) {
        this.context = context;
        this.syncManager = new SyncManager(context);
    }

    /**
     * Keys come from string resources, so they must match the keys updateAccount writes and
     * CalfeedHelper reads. Booleans and the frequency are stored as their String.valueOf text
     * because account user data holds only strings.
     */
    private Bundle getBundleUserData(CalfeedUserData userData) {
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.preferences_name_key), userData.getCalfeedName());
        bundle.putString(context.getString(R.string.preferences_url_key), userData.getCalfeedUrl());
        bundle.putString(context.getString(R.string.preferences_color_key), userData.getHexColor());
        bundle.putString(context.getString(R.string.preferences_event_alarms_key), String.valueOf(userData.shouldImportAlarms()));
        bundle.putString(context.getString(R.string.preferences_updates_key), String.valueOf(userData.getUpdatesFrequency()));
        return bundle;
    }

    /**
     * Because accounts cannot be renamed, delete the previous account and create a new one that uses the provided
     * data.
     * @param account Old account to be removed.
     * @param accountData New account name and metadata used to replace the old one.
     */
    private void removeAndAddAccount(Account account, CalfeedUserData accountData) {
        final String accountName = account.name;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager != null) {
            // Remove the account.
            accountManager.removeAccount(account, future -> {
                try {
                    Boolean removed = future.getResult();
                    if (removed) {
                        Toast.makeText(context, context.getString(R.string.account_manager_error_account_removed, accountName), Toast.LENGTH_LONG).show();
                        // Now that the previous account was removed, create a new one using the user's provided data.
                        createAccount(accountData.getCalfeedName(), accountData);
                    } else {
                        Toast.makeText(context, context.getString(R.string.account_manager_error_could_not_update, accountName), Toast.LENGTH_LONG).show();
                    }
                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    // A cancelled or failed removal creates no replacement account; the user is told.
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.account_manager_error_could_not_update, accountName), Toast.LENGTH_LONG).show();
                }

            }, null);
        }
    }

    /**
     * Simplify setting user data for account.
     * @param account Account that is used for setting user data.
     * @param key Account metadata that is used as a key.
     * @param value Account metadata that is used as a value.
     */
    private void setUserData(Account account, String key, String value) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager != null) {
            accountManager.setUserData(account, key, value);
        }
    }

    /**
     * Creates a new account if the specified calendar name and user data is valid, and if account does not exist.
     * @param calendarName Unique calendar name that also becomes the account name.
     * @param userData Account metadata used in the preferences.
     */
    void createAccount(String calendarName, CalfeedUserData userData) {

        // A null name or data never reaches AccountManager. The Account constructor would reject a
        // null or empty name.
        if (userData != null && calendarName != null) {
            Toast.makeText(context, context.getString(R.string.creating_account), Toast.LENGTH_SHORT).show();

            final String ACCOUNT_TYPE = Constants.getAccountType();

            Account account = new Account(calendarName, ACCOUNT_TYPE);
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            Bundle bundle = getBundleUserData(userData);

            // Create the account if needed.
            try {
                // addAccountExplicitly returns false when an account with this name and type
                // already exists. That case lands in the else branch, so calling this twice never
                // overwrites an existing account.
                if (accountManager != null && accountManager.addAccountExplicitly(account, null, bundle)) {
                    // Set 'is new account' key to true since this is a new calendar.
                    accountManager.setUserData(account, context.getString(R.string.is_new_account_key), String.valueOf(true));
                    // Sync on a schedule.
                    syncManager.scheduleWork(Math.toIntExact(userData.getUpdatesFrequency()), account.name);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.account_manager_error_failed_to_create, calendarName), Toast.LENGTH_LONG).show();

                    String errorMsg = "Failed to create following account: " +
                            calendarName +
                            "\nThe account exists or some other error occurred.";
                    Timber.e(errorMsg);

                }
            } catch (Exception ex) {
                Toast.makeText(context, R.string.account_manager_error_missing_permissions, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.account_manager_error_could_not_create, Toast.LENGTH_LONG).show();
            String errorMsg = "Could not create account. Calendar name or User data is null";
            Timber.e(errorMsg);
        }

    }

    /**
     * Updates the values associated with the account in the account manager and refreshes calendar.
     * @param account The old account that we are trying to update the values to
     * @param userData A new data set for the account
     */
    void updateAccount(final Account account, CalfeedUserData userData) {
        if (account != null && userData != null) {
            // Replace the old account with a new one if the username changed since it cannot be renamed.
            if (!account.name.equals(userData.getCalfeedName())) {
                removeAndAddAccount(account, userData);
            } else {
                Toast.makeText(context, context.getString(R.string.updating_account), Toast.LENGTH_SHORT).show();
                final String AUTHORITY = context.getString(R.string.calendar_authority);

                // Update account metadata.
                setUserData(account, context.getString(R.string.is_new_account_key), String.valueOf(false));
                setUserData(account, context.getString(R.string.preferences_name_key), userData.getCalfeedName());
                setUserData(account, context.getString(R.string.preferences_url_key), userData.getCalfeedUrl());
                setUserData(account, context.getString(R.string.preferences_color_key), userData.getHexColor());
                setUserData(account, context.getString(R.string.preferences_event_alarms_key), String.valueOf(userData.shouldImportAlarms()));
                setUserData(account, context.getString(R.string.preferences_updates_key), String.valueOf(userData.getUpdatesFrequency()));

                // Sync the updated account.
                ContentResolver.requestSync(account, AUTHORITY, new Bundle());
                syncManager.syncAccount(account.name);
            }

        } else {
            Toast.makeText(context, R.string.account_manager_error_failed_to_update, Toast.LENGTH_LONG).show();
        }
    }

}
