package com.cyneria.calfeedreaderlibrary;

/**
 * The settings of a calendar feed as entered on the preferences screen; CalfeedAccountManager
 * stores them as the account's user data.
 */
class CalfeedUserData {

    private String calfeedName = "";
    /**
     * Null until set; isValid treats null and empty alike.
     */
    private String calfeedUrl;
    /**
     * 0 until set, which getHexColor renders as #00000000, fully transparent black.
     */
    private int color;
    private boolean shouldImportAlarms;
    private long updatesFrequency;

    /**
     * A null name is kept as an empty one, so the name can always be checked for emptiness.
     */
    void setCalfeedName(String calfeedName) {
        this.calfeedName = calfeedName == null ? "" : calfeedName;
    }

    String getCalfeedName() {
        return calfeedName;
    }

    void setCalfeedUrl(String calfeedUrl) {
        this.calfeedUrl = calfeedUrl;
    }

    String getCalfeedUrl() {
        return calfeedUrl;
    }

    void setColor(int color) {
        this.color = color;
    }

    /**
     * The color as "#AARRGGBB", the form Color.parseColor reads back.
     */
    String getHexColor() {
        // Eight hex digits including alpha: 0xFF3366CC gives #FF3366CC; a negative int prints as
        // its two's-complement bits.
        return String.format("#%08X", color);
    }

    void setShouldImportAlarms(boolean shouldImportAlarms) {
        this.shouldImportAlarms = shouldImportAlarms;
    }

    boolean shouldImportAlarms() {
        return shouldImportAlarms;
    }

    /**
     * @param updatesFrequency The interval in hours between two syncs.
     */
    void setUpdatesFrequency(int updatesFrequency) {
        // Widened from int to long; zero and negative values are kept and only rejected by
        // isValid.
        this.updatesFrequency = updatesFrequency;
    }

    long getUpdatesFrequency() {
        return updatesFrequency;
    }

    /**
     * An account needs a name, a feed URL and an interval of at least one hour.
     */
    boolean isValid() {
        return !calfeedName.isEmpty() && calfeedUrl != null && !calfeedUrl.isEmpty() && updatesFrequency >= 1;
    }
}
