/*
 * Runs one calendar-feed sync for the account named in the worker's "accountName" input data.
 * doWork finds the account and broadcasts sync_started. It reads the feed URL and two flags from
 * the account's user data, then downloads the feed and parses it with ical4j. CalfeedParser then
 * either creates a calendar, or updates the existing one and clears its events, before inserting
 * the feed's events. The work ends by broadcasting sync_finished, or sync_failed on a download or
 * parse error.
 */
package com.cyneria.calfeedreaderlibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;

import timber.log.Timber;

import de.pridaren.werkself.mobile.android.R;

public class SyncWork extends Worker {
    private final Context context;
    private final AccountManager accountManager;
    /**
     * Keeps the context for string lookups and broadcasts, and the AccountManager that stores each
     * account's feed URL and flags.
     */
    public SyncWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.accountManager = AccountManager.get(context);
    }

    /**
     * Finds the account object based on the supplied account name.
     *
     * @param accountName: The account name for which to find the account object.
     * @return: The found account.
     */
    private Account findAccount(String accountName) {
        // Scans every account the AccountManager lists and keeps the last one whose name matches
        // exactly; a null name matches none, since String.equals(null) is false.
        Account account = null;
        for (Account a : accountManager.getAccounts()) {
            if (a.name.equals(accountName)) {
                account = a;
            }
        }

        // This exception is how doWork learns the account is gone, and doWork turns it into
        // Result.failure().
        if (account == null) {
            throw new RuntimeException("Could not find account to update");
        }

        return account;
    }

    // Prevent usage of deprecated http protocol.
    private String forceHttps(String url) {
        if (url.contains("http:")) {
            url = url.replace("http:", "https:");
        }
        return url;
    }

    @NonNull
    @Override
    public Result doWork() {
        Account account;
        try {
            account = findAccount(getInputData().getString("accountName"));
        } catch(RuntimeException e) {
            // Without the account there is nothing to sync or report, so the worker fails before
            // any broadcast is sent.
            return Result.failure();
        }

        Intent startedIntent = new Intent("sync_started");
        startedIntent.putExtra("account_name", account.name);
        // Setting the package limits the started, finished and failed broadcasts to receivers in
        // this app.
        startedIntent.setPackage(getApplicationContext().getPackageName());
        context.sendBroadcast(startedIntent);

        String rawUrl = accountManager.getUserData(
                account,
                context.getString(R.string.preferences_url_key)
        );
        String url = forceHttps(rawUrl);
        // parseBoolean yields true only for "true" in any letter case, so a missing or other value
        // turns alarms off.
        boolean eventAlarmsEnabled = Boolean.parseBoolean(
                accountManager.getUserData(
                        account,
                        context.getString(R.string.preferences_event_alarms_key)
                ));
        // An account counts as new only when the flag is stored and reads "true"; new accounts get
        // a calendar inserted, the rest have theirs updated.
        boolean isNewAccount = accountManager.getUserData(
                account,
                context.getString(R.string.is_new_account_key)
        ) != null && Boolean.parseBoolean(
                accountManager.getUserData(
                        account,
                        context.getString(R.string.is_new_account_key)
                ));

        // try-with-resources closes the download stream whether parsing succeeds or throws.
        try (InputStream stream = new URL(url).openStream()) {
            Calendar calendar =
                    new CalendarBuilder(new CalfeedTimeZoneRegistry(context))
                            .build(stream);
            CalfeedParser parser = new CalfeedParser(context);

            long calendarId;
            if (isNewAccount) {
                calendarId = parser.insertCalendar(account, accountManager, calendar);
            } else {
                // Update the calendar and remove all existing events for it.
                calendarId = parser.updateCalendarAndRemoveEvents(account, accountManager, calendar);
            }

            // A calendarId of -1 means no calendar was obtained; then the new-account flag and the
            // stored URL stay unchanged and no events are inserted, yet sync_finished is still
            // sent.
            if (calendarId != -1) {
                // The calendar is available, update the user data.
                accountManager.setUserData(account, context.getString(R.string.is_new_account_key),
                        String.valueOf(false));
                // Saving the URL stores its https form, so later syncs read it already rewritten.
                accountManager.setUserData(account, context.getString(R.string.preferences_url_key),
                        url);
                // Insert the feed's events into the calendar.
                parser.insertEvents(calendar, calendarId, eventAlarmsEnabled);
            }
            Intent finishedIntent = new Intent("sync_finished");
            finishedIntent.putExtra("account_name", account.name);
            finishedIntent.setPackage(getApplicationContext().getPackageName());
            context.sendBroadcast(finishedIntent);
        } catch (IOException | ParserException e) {
            Timber.tag(getClass().getSimpleName()).e(e);
            Intent failedIntent = new Intent("sync_failed");
            failedIntent.putExtra("account_name", account.name);
            failedIntent.setPackage(getApplicationContext().getPackageName());
            context.sendBroadcast(failedIntent);
        }

        // Both the finished and the failed paths return success, so WorkManager does not retry a
        // failed download or parse; of the handled outcomes only a missing account returns
        // failure.
        return Result.success();
    }
}
