/*
 * Keeps one unique periodic WorkManager job running while schedule widgets exist, so that
 * ScheduleWidgetUpdateWorker refreshes them. Each widget lifecycle callback that adds or changes
 * widgets goes through enableUpdates. It builds a network-constrained periodic request with linear
 * backoff and enqueues it under UPDATE_WORKER_NAME. onDisabled cancels that same name. Routine
 * updates use KEEP, which leaves an existing job and its timing alone. Option changes use
 * CANCEL_AND_REENQUEUE, which replaces the job.
 */
package de.pridaren.werkself.mobile.android.widget.schedule

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
import androidx.work.ExistingPeriodicWorkPolicy.KEEP
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration
import timber.log.Timber

class ScheduleWidgetProvider : AppWidgetProvider() {

    /**
     * AppWidgetProvider calls this when the first instance of this widget is placed.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Timber.d("onEnabled, starting updates")
        enableUpdates(context)
    }

    /**
     * AppWidgetProvider calls this when the last instance is removed. The job is cancelled before
     * super so no further refreshes are scheduled.
     */
    override fun onDisabled(context: Context) {
        Timber.d("onDisabled, stopping updates")
        disableUpdates(context)
        super.onDisabled(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        Timber.d("onAppWidgetOptionsChanged $appWidgetId, restarting updates")
        // With reload set to true, the running job is replaced, so a refresh cycle starts over
        // after the widget's options change.
        enableUpdates(context, true)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Timber.d("onUpdate $appWidgetIds, restarting updates")
        // KEEP means repeated update broadcasts do not reset the period of an already enqueued
        // job.
        enableUpdates(context)
    }

    /**
     * Enable schedule updates if not already enabled.
     */
    private fun enableUpdates(context: Context, reload: Boolean = false) {
        Timber.d("enableUpdates()")
        // With LINEAR backoff, each retry's delay grows by the initial interval. For example,
        // after a Result.retry() the waits are about 1 minute, then 2 minutes.
        val request = PeriodicWorkRequest.Builder(ScheduleWidgetUpdateWorker::class.java, widgetUpdateInterval)
            .setConstraints(updateConstraints)
            .setBackoffCriteria(backoffPolicy, initialRetryInterval.inWholeMilliseconds, MILLISECONDS)
            .build()

        // A unique name allows at most one such job, and the policy decides whether an existing
        // one survives.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UPDATE_WORKER_NAME,
            if (reload) CANCEL_AND_REENQUEUE else KEEP,
            request,
        )
    }

    /**
     * Disable schedule updates.
     */
    private fun disableUpdates(context: Context) {
        // The name must match the one used in enqueueUniquePeriodicWork, or the job keeps running.
        WorkManager.getInstance(context).cancelUniqueWork(UPDATE_WORKER_NAME)
    }

    companion object {
        /**
         * Shared key that ties enqueue and cancel to the same job.
         */
        private const val UPDATE_WORKER_NAME = "scheduleWidgetUpdate"

        private const val TAG = "ScheduleWidgetProvider"

        /**
         * Runs of the worker are deferred until a network connection exists.
         */
        private val updateConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Interval at which the widget should update (schedule). */
        private val widgetUpdateInterval = 5.minutes.toJavaDuration()

        /** Initial interval without exponential growth. */
        private val initialRetryInterval = 1.minutes

        /** Backoff as linear growth from initial interval. */
        private val backoffPolicy = BackoffPolicy.LINEAR

        /** The limit of retry attempts for widget update work. */
        val widgetRetryAttemptLimit = 2

        /**
         * Identifies this provider so the worker can address all of its widget instances.
         */
        fun getComponentName(context: Context) = ComponentName(context, ScheduleWidgetProvider::class.java)
    }
}
