package com.cyneria.calfeedreaderlibrary;

import android.content.Context;

import de.pridaren.werkself.mobile.android.R;

/**
 * Entry point of the calendar-feed library.
 */
public class CalfeedReaderLibrary {

    /**
     * Sets the account type, given as a string resource, that the library looks up feed accounts by.
     */
    public static void init(Context context, int accountTypeResId) {
        // Held statically, so it must run before any account lookup, and a later call replaces the
        // type for the whole process.
        Constants.authenticatorAccountType = context.getString(accountTypeResId);
    }

    /**
     * Path of the feed URL that precedes the calendar id; R.string.calfeed_path is this path with
     * the slash after it, so CalfeedHelper reads the id back from the URL.
     */
    private static final String CALFEED_URL_PATH = "/ical";

    /**
     * Opens the screen that subscribes to the feed of a calendar: it adds an account for the feed,
     * or updates the one that has it already, and the account's sync writes the feed into the
     * device calendar.
     *
     * @param calendarName Name of the calendar, which also becomes the account name.
     * @param calfeedId CalFeed id of the calendar.
     * @param urlName Name the feed file in the URL starts with.
     * @param textColor Color of the screen's texts, as "#AARRGGBB" or "#RRGGBB".
     */
    public void subscribeToCalfeed(Context context, String calendarName, int calfeedId, String urlName,
                                   String textColor) {
        final CalfeedHelper calfeedHelper = new CalfeedHelper();
        // The user id is kept for the app instance, so every feed URL of this user carries it.
        String userId = calfeedHelper.getUserId(context);
        // An empty id means none was saved yet; the generated one is saved so later feed URLs
        // reuse it.
        if (userId.isEmpty()) {
            userId = calfeedHelper.generateUserId();
            calfeedHelper.saveUserId(context, userId);
        }
        // The user id is appended to R.string.calfeed_url with no separator, so that string must
        // end where the id begins.
        final String calfeedUrl = calfeedHelper.generateCalfeedUrl(
                context.getString(R.string.calfeed_url) + userId, CALFEED_URL_PATH,
                String.valueOf(calfeedId), urlName);
        // The account is created or updated by the preferences screen, not here.
        context.startActivity(CyneriaPreferencesActivity.createIntent(
                context, calendarName, calfeedUrl, false, calfeedId, textColor));
    }
}
