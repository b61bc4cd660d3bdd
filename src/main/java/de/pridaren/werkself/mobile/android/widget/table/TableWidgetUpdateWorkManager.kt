/*
 * Keeps the table widget refreshing in the background through two unique WorkManager jobs. enable
 * starts a periodic TableWidgetUpdateWorker job every 5 minutes, which runs only when a network is
 * available. It also starts HighFrequencyScheduleWorker, a one-time job. That worker sets the
 * periodic job's interval to 5 minutes or 1 hour based on the current schedule event, then queues
 * itself again for shortly after the next event boundary. disable cancels both unique names, which
 * also breaks the self-rescheduling chain.
 */
package de.pridaren.werkself.mobile.android.widget.table

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import de.pridaren.werkself.mobile.android.widget.UpdateFrequencySchedule
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.time.Duration.Companion.minutes

class TableWidgetUpdateWorkManager {
    companion object {
        private val updateConstraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        /**
         * Both enable and the schedule worker build their periodic requests here, so the network
         * constraint and backoff are the same whichever interval is used. With linear backoff, a
         * worker that returns retry waits about 5, then 10, then 15 minutes.
         */
        private fun createTableWidgetUpdateRequest(
            repeatInterval: Long,
            repeatIntervalTimeUnit: TimeUnit,
        ): PeriodicWorkRequest =
            PeriodicWorkRequestBuilder<TableWidgetUpdateWorker>(
                repeatInterval, repeatIntervalTimeUnit,
            )
                .setConstraints(updateConstraints)
                .setBackoffCriteria(
                    backoffPolicy = BackoffPolicy.LINEAR,
                    backoffDelay = 5.minutes.inWholeMilliseconds,
                    timeUnit = TimeUnit.MILLISECONDS,
                )
                .build()
    }

    /**
     * With reload true, the running periodic job is cancelled and enqueued again. Otherwise an
     * existing job is kept, so calling enable again does not restart its timer. Any pending
     * schedule check is replaced by one that runs right away, which then sets the right interval.
     */
    fun enable(context: Context, reload: Boolean = false) {
        log("enable")
        val workManager = context.workManager

        // Because the name is unique, there is at most one periodic update job, which enable and
        // the schedule worker both overwrite.
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME_UPDATE,
            if (reload) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE else ExistingPeriodicWorkPolicy.KEEP,
            createTableWidgetUpdateRequest(5, TimeUnit.MINUTES),
        )

        // Add regular job that switches the update frequency according to the schedule
        workManager.enqueueUniqueWork(
            uniqueWorkName = UNIQUE_WORK_NAME_UPDATE_FREQUENCY_MAINTENANCE,
            existingWorkPolicy = ExistingWorkPolicy.REPLACE,
            request =
                OneTimeWorkRequestBuilder<HighFrequencyScheduleWorker>()
                    .build(),
        )
    }

    /**
     * The maintenance job must be cancelled as well, or its next run would enqueue the periodic
     * update again.
     */
    fun disable(context: Context) {
        log("disable")
        val workManager = context.workManager
        workManager.cancelUniqueWork(UNIQUE_WORK_NAME_UPDATE)
        workManager.cancelUniqueWork(UNIQUE_WORK_NAME_UPDATE_FREQUENCY_MAINTENANCE)
    }

    fun log(msg: String) {
        Log.d("TableWidgetUpdateWorkManager", msg)
    }

    /**
     * Runs once per schedule boundary, and each run enqueues the next run under the same unique
     * name.
     */
    class HighFrequencyScheduleWorker(context: Context, workParameter: WorkerParameters) :
        Worker(
            context,
            workParameter,
        ) {
        private val updateFrequencySchedule = UpdateFrequencySchedule()

        override fun doWork(): Result {
            // Calculate next boundary;
            // Enqueue next check at that boundary

            val nextEventBoundaries = updateFrequencySchedule.getCurrentEventBoundaries()
            // The first event is the one in effect now. The second event's time is the next
            // boundary, where the frequency may change.
            val currentEvent = nextEventBoundaries.first
            val nextEvent = nextEventBoundaries.second

            val workManager = applicationContext.workManager
            // Set update frequency according to current event
            workManager.enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME_UPDATE,
                // Switch the update frequency if necessary
                ExistingPeriodicWorkPolicy.UPDATE,
                if (currentEvent.highFrequency) {
                    // Use fast updates
                    createTableWidgetUpdateRequest(5, TimeUnit.MINUTES)
                } else {
                    // Use slower updates
                    createTableWidgetUpdateRequest(1, TimeUnit.HOURS)
                },
            )
            // APPEND_OR_REPLACE queues the next check behind this still-running one instead of
            // replacing it. Example: the boundary is 18:00, it is now 17:30 and the random part is
            // 2 minutes, so the delay is 32 minutes and the check runs at 18:02.
            workManager.enqueueUniqueWork(
                // Maintain the scheduled repeating action
                UNIQUE_WORK_NAME_UPDATE_FREQUENCY_MAINTENANCE,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<HighFrequencyScheduleWorker>()
                    .setInitialDelay(
                        // Add some random delay to make sure this updates only takes place shortly after the next event boundary
                        duration =
                            (nextEvent.toCalendar().timeInMillis + Random.nextLong(5.minutes.inWholeMilliseconds)) - System
                                .currentTimeMillis(),
                        timeUnit = TimeUnit.MILLISECONDS,
                    )
                    .build(),
            )

            // Unless an exception is throw, this worker always completes successfully
            return Result.success()
        }
    }
}

private const val UNIQUE_WORK_NAME_UPDATE = "tableWidgetUpdate"

private const val UNIQUE_WORK_NAME_UPDATE_FREQUENCY_MAINTENANCE =
    "tableWidgetUpdateFrequencyMaintenance"

/**
 * Gives the WorkManager instance for any Context, so both classes reach it the same way.
 */
private val Context.workManager: WorkManager
    get() = WorkManager.getInstance(this)
