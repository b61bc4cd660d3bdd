/*
 * Rebuilds every home-screen standings-table widget from one StandingsData snapshot and a refresh
 * timestamp. The public update looks up all widget ids of TableWidgetProvider and, for each one,
 * lets the widget's options bundle build RemoteViews per size through createRemoteViews, which
 * delegates the header, labels, visibility and rows to createListViewContent. Null data shows only
 * the error view, an empty standings list shows the empty view, and otherwise a window of rows
 * around the home team is added. A tap opens MainActivity on a table deep link, but only when the
 * settings carry a current Bundesliga season id.
 */
package de.pridaren.werkself.mobile.android.widget.table

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.api.repository.MediaRepository
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.ui.MainActivity
import de.pridaren.werkself.mobile.android.widget.createRemoteViews
import de.pridaren.werkself.mobile.android.widget.model.StandingsData
import de.pridaren.werkself.mobile.android.widget.setText
import java.text.DateFormat
import java.time.Instant

class TableWidgetUpdater(
    private val context: Context,
    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context),
) {
    companion object {
        private const val TAG = "TableWidgetUpdater"
    }

    /**
     * Read through the application object on every access instead of being stored in a field.
     */
    private val mediaRepository: MediaRepository
        get() = context.applicationContext.asBayer04App.mediaRepository
    private val standingRowRemoteViewsFactory =
        StandingRowRemoteViewsFactory(context)

    private val languageManager =
        context.applicationContext.asBayer04App.languageManager

    suspend fun update(
        timestamp: Instant,
        data: StandingsData?,
    ) {
        Log.d(TAG, "Updating all table widgets...")

        // An empty id array means no widgets are placed, and the loop does nothing.
        val ids = appWidgetManager.getAppWidgetIds(TableWidgetProvider.getComponentName(context))
        for (appWidgetId in ids) {
            update(appWidgetId, timestamp, data)
        }
    }

    /**
     * The options default to the manager's bundle for this id; the non-null assertion below throws
     * if a null bundle is passed.
     */
    private suspend fun update(
        appWidgetId: Int,
        timestamp: Instant,
        data: StandingsData?,
        appWidgetOptions: Bundle? = appWidgetManager.getAppWidgetOptions(appWidgetId)
    ) {
        appWidgetManager.updateAppWidget(
            appWidgetId,
            appWidgetOptions!!.createRemoteViews { size ->
                createRemoteViews(size, timestamp, data)
            },
        )
    }

    /**
     * The layout is picked from the size, and a fresh locale context is built on each call, so
     * labels follow the language manager's current language.
     */
    private suspend fun createRemoteViews(sizeF: SizeF, timestamp: Instant, data: StandingsData?): RemoteViews {
        val layout = Layout.getLayout(sizeF)

        val localizedContext = languageManager.createLocaleContext(context)

        val currentSeasonBundesligaID =
            data?.settings?.currentSeasonBundesligaID

        return RemoteViews(
            context.packageName,
            layout.widget
        ).apply {
            createListViewContent(
                layout,
                sizeF,
                timestamp,
                data,
                localizedContext,
            )
            // Without a season id, no click handler is set and tapping the widget does nothing.
            if (currentSeasonBundesligaID != null) {
                setOnClickPendingIntent(
                    R.id.tableWidget,
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(
                            context,
                            MainActivity::class.java
                        ).apply {
                            // The season id is appended as the last path segment of the deep link
                            // that MainActivity receives.
                            this.data = Uri.parse(
                                "hub://redirect/competition-table/" +
                                    currentSeasonBundesligaID
                            )
                        },
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
        }.also {
            Log.i("TableWidgetProvider", "Creating remote views for size $sizeF")
        }
    }

    private suspend fun RemoteViews.createListViewContent(
        layout: Layout,
        sizeF: SizeF,
        timestamp: Instant,
        data: StandingsData?,
        localizedContext: Context,
    ): RemoteViews {
        // Short time style in the app language's locale, used only for the refresh stamp below.
        val timeFormat = DateFormat.getTimeInstance(
            DateFormat.SHORT,
            languageManager.currentLanguage.locale,
        )

        setText(
            R.id.widget_title,
            localizedContext.getText(R.string.widget_table_header_short)
        )
        setText(
            R.id.timestamp,
            localizedContext.getString(
                R.string.widget_table_timestamp_template,
                timeFormat.format(timestamp.toEpochMilli())
            )
        )

        // Clears any rows already in the list container so that the rows added below are the only
        // ones shown.
        removeAllViews(R.id.listTable)

        setText(
            R.id.gamesPlayed,
            localizedContext.getText(R.string.widget_table_label_games_played)
        )
        setText(
            R.id.gamesWon,
            localizedContext.getText(R.string.widget_table_label_games_won)
        )
        setText(
            R.id.gamesTied,
            localizedContext.getText(R.string.widget_table_label_games_tied)
        )
        setText(
            R.id.gamesLost,
            localizedContext.getText(R.string.widget_table_label_games_lost)
        )
        setText(
            R.id.goalDifference,
            localizedContext.getText(R.string.widget_table_label_goal_difference)
        )
        setText(
            R.id.points,
            localizedContext.getText(R.string.widget_table_label_points)
        )

        // The three visibility checks give one outcome per case: null data shows only error, an
        // empty list shows only empty, and a non-empty list shows only listTable.
        setViewVisibility(
            R.id.listTable,
            if (data?.standings.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        )

        setViewVisibility(
            R.id.error,
            if (data == null) {
                View.VISIBLE
            } else {
                View.GONE
            },
        )

        setViewVisibility(
            R.id.empty,
            if (data?.standings?.isEmpty() == true) {
                View.VISIBLE
            } else {
                View.GONE
            },
        )

        // With no data, the labels and the error state are kept, but no logo fetcher is built and
        // no rows are added.
        if (data == null) {
            return this
        }

        val logoFetcher = mediaRepository.LogoFetcher(data.settings)

        // Row height in dp, used to work out how many rows fit into the widget.
        val targetHeight =
            context.resources.getDimension(R.dimen.widget_table_row_height) /
                    context.resources.displayMetrics.density

        // Here, the header saves 69dp (estimated).
        val visibleEntryCount = (((sizeF.height - 69) / targetHeight)
            .toInt())
            .coerceIn(0, data.standings.size)

        // Here, the home team is likely not in the middle row, we will try to fit that
        // as good as possible.
        val maxShiftBottom = data.standings.size - visibleEntryCount
        val minShiftTop = 0

        // The window centres the home team and is clamped to the list. With 18 teams, 7 visible
        // rows and the home team at index 10: 10 − 3 = 7, within 0..11, so rows 7–13 are shown
        // with the home team in the middle. At index 1, −2 clamps to 0. At index 17, 14 clamps to
        // 11, so rows 11–17 are shown.
        data.standings
            .asSequence()
            .drop(
                (data.indexOfHomeTeam - ((visibleEntryCount - 1) / 2))
                    .coerceIn(minShiftTop, maxShiftBottom)
            )
            .take(visibleEntryCount)
            .forEach {
                // Each row is built by the factory for the chosen layout, using the shared logo
                // fetcher.
                addView(
                    R.id.listTable,
                    standingRowRemoteViewsFactory.createStandingsView(
                        layout,
                        it,
                        logoFetcher,
                    )
                )
            }

        // Returns the same RemoteViews that was filled in, so the caller's apply block keeps
        // working on the same object.
        return this
    }
}
