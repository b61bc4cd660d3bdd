/*
 * Runs one refresh of all schedule widgets per periodic execution. The ScheduleWidget is built for
 * the provider's component, and doWork calls its update. Cancellation is rethrown. Any other
 * failure is retried until runAttemptCount reaches the provider's limit, and then ends as success.
 */
package de.pridaren.werkself.mobile.android.widget.schedule

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.annotation.Keep
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Updates all [ScheduleWidget]s periodically.
 */
@Keep
class ScheduleWidgetUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val widget = ScheduleWidget(
        context,
        AppWidgetManager.getInstance(context),
        ScheduleWidgetProvider.getComponentName(context)
    )

    override suspend fun doWork(): ListenableWorker.Result {
        try {
            Timber.d("runAttemptCount $runAttemptCount")
            widget.update()
            return Result.success()
        } catch (ce: CancellationException) {
            // Rethrowing lets WorkManager see the cancellation instead of turning it into a
            // result.
            throw ce
        } catch (t: Throwable) {
            return produceFailureResult()
        }
    }

    private fun produceFailureResult(): ListenableWorker.Result {
        // runAttemptCount starts at 0. With a limit of 2, attempts 0 and 1 return retry and
        // attempt 2 returns success, so the run ends without further retries.
        return if (runAttemptCount < ScheduleWidgetProvider.widgetRetryAttemptLimit) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    companion object {
        private const val TAG = "ScheduleWidgetUpdateWorker"
    }
}
