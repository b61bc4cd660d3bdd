package com.cyneria.calfeedreaderlibrary;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Every request is tagged with the account name, so removeWorkFor cancels both the one-time and
 * the periodic work for that account.
 */
public class SyncManager {
    private final WorkManager workManager;

    public SyncManager(Context context) {
        this.workManager = WorkManager.getInstance(context);
    }

    /**
     * Schedules a one time sync worker for an account.
     *
     * @param accountName The account name from which to perform
     *                    the sync.
     */
    private void scheduleOneTimeWork(String accountName) {
        // SyncWork reads the "accountName" key, so the key must match on both sides.
        Data input = new Data.Builder()
                .putString("accountName", accountName)
                .build();
        // The work waits until a network is connected, because the sync downloads the feed.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkRequest syncWorkRequest = new OneTimeWorkRequest.Builder(SyncWork.class)
                .setInputData(input)
                .setConstraints(constraints)
                .addTag(accountName)
                .build();

        Timber.tag("Cyneria WorkManager").d("Scheduling one time sync work for account: %s", accountName);
        this.workManager.enqueue(syncWorkRequest);
    }

    /**
     * Cancels all work tagged with the account name.
     */
    public void removeWorkFor(String accountName) {
        Timber.tag("Cyneria WorkManager").d("Removing work for account: %s", accountName);
        // This cancels every request tagged with this name, whether pending or periodic.
        this.workManager.cancelAllWorkByTag(accountName);
    }

    /**
     * Schedules the automatic periodic sync work.
     *
     * @param syncInterval: The interval in hours in which to sync the users calfeed and calendar.
     * @param accountName The account name from which to perform
     *                    the sync.
     */
    public void scheduleWork(int syncInterval, String accountName) {
        Data input = new Data.Builder()
                .putString("accountName", accountName)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The interval is in hours, for example 6 runs the sync roughly every six hours.
        // WorkManager enforces its own minimum period.
        WorkRequest syncRequest = new PeriodicWorkRequest.Builder(SyncWork.class,
                syncInterval, TimeUnit.HOURS)
                .setInputData(input)
                .setConstraints(constraints)
                .addTag(accountName)
                .build();

        // Plain enqueue is not unique work, so calling this twice schedules two periodic requests
        // for the account.
        this.workManager.enqueue(syncRequest);
    }

    /**
     * Schedules a sync on input account.
     *
     * @param accountName The account name from which to perform the sync.
     */
    public void syncAccount(String accountName) {
        Timber.tag("Cyneria WorkManager").d("Syncing account: %s", accountName);
        scheduleOneTimeWork(accountName);
    }
}
