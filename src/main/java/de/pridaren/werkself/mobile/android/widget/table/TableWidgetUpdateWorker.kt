/*
 * Fetches the latest standings, hands them with their timestamp to TableWidgetUpdater, and asks
 * WorkManager to retry for a limited number of attempts when nothing could be fetched.
 */
package de.pridaren.werkself.mobile.android.widget.table

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.pridaren.werkself.mobile.android.util.Timestamped
import de.pridaren.werkself.mobile.android.widget.RepositoryHolder.Companion.widgetRepositoryHolder
import de.pridaren.werkself.mobile.android.widget.model.StandingsData
import java.time.Instant

class TableWidgetUpdateWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        Log.d("TableWidgetUpdateWorker", "Performing update")

        // Any exception from the repository is caught and handled the same way as a null result.
        val standingsData = runCatching {
            val standings: Timestamped<StandingsData>? = applicationContext
                .widgetRepositoryHolder
                .standingsRepository
                .fetchRecentStandings()

            if (standings != null) {
                return@runCatching Pair(
                    first = standings.timestamp,
                    second = standings.value,
                )
            }
            null
        }.getOrNull().let {
            if (it != null) {
                return@let it
            }

            // The fallback uses the current time with null data, so the updater still runs after a
            // failed fetch.
            Pair(
                first = Instant.now(),
                second = null,
            )
        }

        val (timestamp, data) = standingsData

        TableWidgetUpdater(applicationContext).update(timestamp, data)

        // If the data failed to fetch, try again a few times to get up-to-date data
        return if (data != null || runAttemptCount > 2) {
            // runAttemptCount starts at 0, so failed runs 0, 1 and 2 retry and run 3 succeeds even
            // without data: at most four runs in all.
            Result.success()
        } else {
            Result.retry()
        }
    }
}
