package com.cyneria.calfeedreaderlibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Random;

import timber.log.Timber;

import de.pridaren.werkself.mobile.android.R;

/**
 * Static lookups map accounts to calendar ids parsed from their stored URL. The instance methods
 * build random ids and keep the user id in a private app file.
 */
class CalfeedHelper {

    /**
     * SecureRandom keeps the generated ids and URL suffixes hard to predict.
     */
    private final static Random random = new SecureRandom();

    /**
     * Checks whether an account for the specified calendar id exists.
     * @param context Used for retrieving the AccountManager and a string resource.
     * @param calendarId The id of the calendar being checked if it was ever associated with an account
     * @return True if an account for a calendar id exists.
     */
    static boolean doesAccountExist(Context context, int calendarId) {
        return getAccountForCalfeedId(context, calendarId) != null;
    }

    /**
     * Searches through all the CalFeed accounts and returns the one that was associated with the specified calendar id.
     * @param context Used for retrieving the AccountManager and a string resource.
     * @param calendarId The id of the calendar being checked if it was ever associated with an account
     * @return The account associated with the calendar id or null if one was not found.
     */
    static Account getAccountForCalfeedId(Context context, final int calendarId) {
        Account exAccount = null;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // -1 is also what getCalfeedIdFromUrl returns for an unreadable URL. Rejecting it here
        // stops accounts with bad URLs from matching.
        if(accountManager != null && calendarId != -1) {
            Account[] accounts = accountManager.getAccountsByType(Constants.getAccountType());

            if(accounts != null) {
                for (Account account : accounts) {
                    // Returns the first account whose URL yields the id. If several accounts share
                    // an id, the later ones are never returned.
                    int accountCalendarId = getCalfeedIdFromUrl(accountManager.getUserData(account, context.getString(R.string.preferences_url_key)), context);
                    if (calendarId == accountCalendarId) {
                        exAccount = account;
                        break;
                    }
                }
            }
        }

        return exAccount;
    }

    /**
     * Gets the calendar id from a CalFeed url.
     * @param url CalFeed url.
     * @param context Used for retrieving a string resource.
     * @return Calendar ID associated with the url.
     */
    private static int getCalfeedIdFromUrl(String url, Context context) {
        if (url == null || url.isEmpty()) {
            return -1;
        }

        // split takes a regex, so any regex metacharacters in the path resource are treated as a
        // pattern rather than literal text.
        String[] splitUrl = url.split(context.getString(R.string.calfeed_path));
        if (splitUrl.length >= 2) {
            String tmpUrl = splitUrl[1]; // This gives '394/someName-006.ics'.
            // The id is the segment right after the path, up to the next slash, for example
            // "394/someName-006.ics" gives 394. A segment that is not a number gives -1.
            tmpUrl = tmpUrl.split("/")[0];
            int userDataCalendarId;
            try {
                userDataCalendarId = Integer.parseInt(tmpUrl);
            } catch (NumberFormatException e) {
                userDataCalendarId = -1;
                Timber.e("Error checking if account exists");
            }
            return userDataCalendarId;
        }
        return -1;
    }

    /**
     * Generates a CalFeed url based on the parameters passed in and the default CalFeed url.
     * @param cyneriaUrl Base CalFeed url.
     * @param cyneriaUrlPath CalFeed url path that generates the calendar.
     * @param id CalFeed iCal id.
     * @param calendarName Name of newly created calendar.
     * @return Newly generated CalFeed url.
     */
    String generateCalfeedUrl(String cyneriaUrl, String cyneriaUrlPath, String id, String calendarName) {
        // For example base "h", path "/p", id "7" and name "cal" give "h/p/7/cal-" plus 8 hex
        // characters plus ".ics". That places the id where getCalfeedIdFromUrl reads it back,
        // provided the path matches the calfeed_path resource.
        return cyneriaUrl + cyneriaUrlPath + "/" + id + "/" + calendarName + "-" + getUIDGroup() + ".ics";
    }

    /**
     * Generates a CalFeed user id.
     * @return Random CalFeed user id.
     */
    String generateUserId() {
        // Two 8-character groups joined by a dot, so always 17 characters.
        return getUIDGroup() + "." + getUIDGroup();
    }

    /**
     * Generates a 8 character long hexadecimal string to be used as user id or url
     * @return String used as user id or url
     */
    String getUIDGroup() {
        String allowedChars = "0123456789abcdef";
        StringBuilder uidGroup = new StringBuilder(8);

        for(int i = 0; i < 8; i++) {
            uidGroup.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
        }

        return uidGroup.toString();
    }

    /**
     * Saves a user id that is used to identify the user for an app instance.
     * @param context Used to access app file directory.
     * @param userId User id that is to be stored.
     */
    void saveUserId(Context context, String userId) {
        // MODE_PRIVATE overwrites any earlier id. getBytes uses the platform default charset, and
        // the reader below decodes with the same default.
        String FILENAME = "calovoinf";
        try (FileOutputStream fileOutputStream =
                     context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            // The stream is closed even if write throws. The failure is only logged and the
            // caller is not told.
            fileOutputStream.write(userId.getBytes());
        } catch (Exception e) {
            Timber.e("Problem occurred! Could not save a URL");
        }
    }

    /**
     * Retrieves the CalFeed user id from the app's local directory or an empty string if it does not exist.
     * @param context Used to access app file directory.
     * @return Returns the stored CalFeed user id or an empty string.
     */
    String getUserId(Context context) {
        String FILENAME = "calovoinf";
        try (FileInputStream inputStream = context.openFileInput(FILENAME)) {
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without their separators, so an id containing a newline comes
                // back changed.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                return stringBuilder.toString();
            }
        } catch (IOException e) {
            Timber.e("Problem occurred! Could not build an URL");
        }

        // Also returned when the file does not exist, since FileNotFoundException is an
        // IOException. An empty result therefore means no id was saved.
        return "";
    }

}
