/*
 * Renders the schedule home-screen widget. update() fetches the schedule once, then for every
 * widget instance builds RemoteViews per reported size and pushes them to AppWidgetManager. For
 * each size, the companion first creates a base layout, then updateFrom clears the list and
 * toggles the error view. When a schedule exists, addScheduledMatchViews appends one row per match
 * in a window around the pivot index. Widget width picks the small or large variant, height sets
 * how many rows fit, and the pivot's live phase decides its row layout and where its scores come
 * from.
 */
package de.pridaren.werkself.mobile.android.widget.schedule

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.api.model.LiveMatch
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.ui.MainActivity
import de.pridaren.werkself.mobile.android.widget.ImageHelper
import de.pridaren.werkself.mobile.android.widget.RepositoryHolder.Companion.widgetRepositoryHolder
import de.pridaren.werkself.mobile.android.widget.createRemoteViews
import de.pridaren.werkself.mobile.android.widget.model.Schedule
import de.pridaren.werkself.mobile.android.widget.setText

import java.text.DateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toKotlinInstant

import timber.log.Timber

class ScheduleWidget(
    private val context: Context,
    private val appWidgetManager: AppWidgetManager,
    private val appWidgetIDsProvider: ComponentName
) {
    /**
     * These are shared by every update() call on this instance; the formatter is built once, so a
     * later language change only affects new instances.
     */
    private val scheduleRepository = context.widgetRepositoryHolder
        .scheduleRepository
    private val languageManager: LanguageManager = context.applicationContext.asBayer04App.languageManager
    private val localeContext = languageManager.createLocaleContext(context)
    private val timestampFormatter =
        DateFormat.getTimeInstance(DateFormat.SHORT, languageManager.currentLanguage.locale)
    private val imageHelper = ImageHelper(context)

    suspend fun update() {
        Timber.d("update()")
        // A thrown exception or a null result both become (now, null), so the widgets show the
        // error view stamped with the current time instead of the update failing.
        val (timestamp, schedule) = runCatching {
            scheduleRepository.fetchSchedule()?.let { Pair(it.timestamp.toKotlinInstant(), it.value) }
        }.getOrNull() ?: Pair(Clock.System.now(), null)

        // With no placed instances the array is empty and nothing is updated.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetIDsProvider)
        for (appWidgetID in appWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetID)
            // The lambda builds one RemoteViews for a given size; timestamp and schedule are the
            // same for all sizes and all instances.
            val remoteViews = options.createRemoteViews { size ->
                createRemoteViewsWithLayoutSize(context, size, localeContext).updateFrom(
                    context = context,
                    localeContext = localeContext,
                    size = size,
                    timestamp = timestamp,
                    schedule = schedule
                )
            }
            appWidgetManager.updateAppWidget(appWidgetID, remoteViews)
        }
    }

    /**
     * Returns the same RemoteViews after filling it, so it can be chained onto
     * createRemoteViewsWithLayoutSize.
     */
    private suspend fun RemoteViews.updateFrom(
        context: Context,
        localeContext: Context,
        size: SizeF,
        timestamp: Instant,
        schedule: Schedule?
    ) = apply {
        // Clears earlier rows and hides the loading placeholder set by
        // createRemoteViewsWithLayoutSize; the error view is visible exactly when schedule is
        // null.
        removeAllViews(R.id.list)
        setViewVisibility(R.id.list_is_empty, View.GONE)
        setViewVisibility(
            R.id.error,
            if (schedule == null)
                View.VISIBLE
            else
                View.GONE
        )
        if (schedule != null) {
            addScheduledMatchViews(
                context = context,
                localeContext = localeContext,
                parentView = this,
                viewID = R.id.list,
                size = size,
                timestamp = timestamp,
                schedule = schedule
            )
        }
        // The footer shows the fetch timestamp, or the current time when fetching failed.
        val latestUpdateText = localeContext.getString(
            R.string.widget_table_timestamp_template,
            timestampFormatter.format(timestamp.toJavaInstant().toEpochMilli())
        )
        setTextViewText(R.id.timestamp, latestUpdateText)

        Log.i(
            "ScheduleWidget",
            "Creating remote views for size $size\n$latestUpdateText - $schedule"
        )
    }

    /**
     * Appends one row per match in a window centred on the pivot match, sized to the widget
     * height, and fills kickoff, scores, half-time score, live phase and logos for each row.
     */
    private suspend fun addScheduledMatchViews(
        context: Context,
        localeContext: Context,
        parentView: RemoteViews,
        viewID: Int,
        size: SizeF,
        timestamp: Instant,
        schedule: Schedule
    ) {
        val logoFetcher = context.asBayer04App.mediaRepository
            .LogoFetcher(schedule.settings)
        val pivotLive = schedule.pivotLive
        // Without live data for the pivot the phase falls back to UNKNOWN.
        val livePhase = pivotLive?.getPhase(timestamp) ?: LiveMatch.Phase.UNKNOWN
        // A live pivot uses the taller live row, which leaves less height for the other rows.
        val layoutConfig = createLayoutConfig(size, livePhase.isLive)

        // A pivot index of -1 is treated as one past the last match, so the window is pushed to
        // the end of the list. Example: 10 matches, 2 before and 2 after gives 8..13, which is
        // clamped below to 5..10, the last five matches.
        val pivotIndex = if (schedule.pivotIndex == -1)
            schedule.matches.size
        else
            schedule.pivotIndex
        val fromIndex = pivotIndex - layoutConfig.nMatchesBeforePivot
        val toIndex = pivotIndex + 1 + layoutConfig.nMatchesAfterPivot
        val nMatchesInLayout = layoutConfig.nMatchesBeforePivot + 1 + layoutConfig.nMatchesAfterPivot
        // Shift the visible range so that it stays within the match list
        val (fromIndexClamped: Int, toIndexClamped: Int) = if (fromIndex < 0) {
            // Example: 3 matches, pivot 0, 2 before and 2 after gives fromIndex -2, so the range
            // becomes 0 until min(5, 3) = 3. This branch also covers windows that overflow on both
            // sides.
            Pair(0, nMatchesInLayout.coerceAtMost(schedule.matches.size))
        } else if (toIndex > schedule.matches.size) {
            Pair((schedule.matches.size - nMatchesInLayout).coerceAtLeast(0), schedule.matches.size)
        } else {
            Pair(fromIndex, toIndex)
        }

        val layoutSize = size.layoutSize

        // withIndex counts from 0 within the sublist, so fromIndexClamped is added back before
        // comparing with pivotIndex.
        for ((index, match) in schedule.matches.subList(fromIndexClamped, toIndexClamped).withIndex()) {
            val isPivotMatch = (index + fromIndexClamped) == pivotIndex
            val itemView = if (isPivotMatch && livePhase.isLive) {
                RemoteViews(context.packageName, layoutSize.liveMatchLayoutID)
            } else {
                RemoteViews(context.packageName, layoutSize.matchLayoutID)
            }
            // Tapping a row opens MainActivity with a URI that carries the match day ID.
            itemView.setOnClickPendingIntent(
                R.id.root,
                createPendingIntent(context, match.matchDayId)
            )

            // Kickoff is shown in the device's default time zone using the layout's pattern; a
            // missing kickoff shows the layout's unknown text instead.
            val kickoff = ScheduleHelper.getKickoff(match)
            val kickoffJava = kickoff?.toJavaInstant()
            val kickoffText = kickoffJava?.let { LocalDateTime.ofInstant(it, TimeZone.getDefault().toZoneId()) }
                ?.format(layoutSize.kickoffFormatter)
            if (kickoffText != null) {
                val kickoffStringTemplate = localeContext.getString(
                    layoutSize.kickoffTemplateID,
                    kickoffText
                )
                itemView.setText(R.id.kickoff, kickoffStringTemplate)
            } else {
                itemView.setText(
                    R.id.kickoff,
                    localeContext.getText(layoutSize.kickoffUnknownStringID)
                )
            }
            if (layoutSize.hasMatchTitle) {
                itemView.setText(R.id.title, match.title ?: "")
            }

            // For a pivot with live data, live scores appear only after kickoff. Any other match
            // shows nothing before its kickoff. Otherwise the final score is used, with penalties
            // added when both penalty values exist; for example, 1:1 with penalties 4:3 displays
            // 5:4.
            val scoreResult = if (isPivotMatch && pivotLive != null) {
                if (livePhase.isAfterKickoff)
                    Pair(pivotLive.homeScore, pivotLive.guestScore)
                else
                    null
            } else if (kickoffJava != null && timestamp.toJavaInstant()
                    .isBefore(kickoffJava)
            ) {
                null
            } else {
                val homeScorePenalty = match.homeScorePenalty
                val guestScorePenalty = match.guestScorePenalty
                if (homeScorePenalty != null && guestScorePenalty != null) {
                    Pair(
                        (match.homeScore ?: 0) + homeScorePenalty,
                        (match.guestScore ?: 0) + guestScorePenalty
                    )
                } else {
                    Pair(match.homeScore, match.guestScore)
                }
            }
            // A null result or a single missing side displays dashes for both scores.
            val (homeScore, guestScore) = scoreResult ?: Pair(null, null)
            if (homeScore != null && guestScore != null) {
                itemView.setText(R.id.home_score, homeScore.toString())
                itemView.setText(R.id.visitor_score, guestScore.toString())
            } else {
                itemView.setText(R.id.home_score, "-")
                itemView.setText(R.id.visitor_score, "-")
            }

            // For a live pivot, the half-time score stays hidden until the first half is over or
            // the game has ended; other matches hide it before kickoff.
            val score45Result = if (isPivotMatch && pivotLive != null) {
                if (!livePhase.isAfterFirstHalf && !livePhase.isGameOver)
                    Pair(null, null)
                else
                    Pair(match.homeScore45, match.guestScore45)
            } else if (kickoffJava != null && timestamp.toJavaInstant().isBefore(kickoffJava)) {
                Pair(null, null)
            } else {
                Pair(match.homeScore45, match.guestScore45)
            }
            val (homeScore45, guestScore45) = score45Result
            if (homeScore45 != null && guestScore45 != null) {
                itemView.setViewVisibility(R.id.score45, View.VISIBLE)
                itemView.setText(R.id.home_score45, homeScore45.toString())
                itemView.setText(R.id.visitor_score45, guestScore45.toString())
            } else {
                // Both the container is hidden and the texts are reset to dashes.
                itemView.setViewVisibility(R.id.score45, View.GONE)
                itemView.setText(R.id.home_score45, "-")
                itemView.setText(R.id.visitor_score45, "-")
            }

            // The phase label is only set on the live pivot row; phases without a mapping hit else
            // and hide the phase view.
            if (isPivotMatch && livePhase.isLive) {
                val livePhaseText = when (livePhase) {
                    LiveMatch.Phase.FIRST_HALF_RUNNING,
                    LiveMatch.Phase.FIRST_HALF_OVERTIME -> R.string.widget_schedule_phase_first_half
                    LiveMatch.Phase.HALF_TIME_BREAK -> R.string.widget_schedule_phase_half_time
                    LiveMatch.Phase.SECOND_HALF_RUNNING,
                    LiveMatch.Phase.SECOND_HALF_OVERTIME,
                    LiveMatch.Phase.SECOND_HALF_END -> R.string.widget_schedule_phase_second_half
                    LiveMatch.Phase.OVERTIME_RUNNING,
                    LiveMatch.Phase.OVERTIME_ENDED -> R.string.widget_schedule_phase_overtime
                    LiveMatch.Phase.BREAK_BEFORE_PENALTY_SHOOTOUT,
                    LiveMatch.Phase.PENALTY_SHOOTOUT_RUNNING -> R.string.widget_schedule_phase_penalty_shootout

                    else -> null
                }
                val text = livePhaseText?.let { localeContext.getText(it) }
                itemView.setViewVisibility(R.id.phase, if (text != null) View.VISIBLE else View.GONE)
                itemView.setText(R.id.phase, text ?: "")
            }

            // Placeholders generated from the team abbreviations are set first. A row keeps them
            // when no raster is given or the fetch throws, because runCatching swallows the
            // failure. RemoteViews applies actions in order, so a later URI replaces the
            // placeholder bitmap.
            itemView.setImageViewBitmap(
                R.id.home_team_logo,
                imageHelper.createPlaceholderLogo(match.homeTeamAbbreviation)
            )
            itemView.setImageViewBitmap(
                R.id.visitor_team_logo,
                imageHelper.createPlaceholderLogo(match.guestTeamAbbreviation)
            )

            match.homeTeamLogoRaster?.let {
                runCatching {
                    itemView.setImageViewUri(
                        R.id.home_team_logo,
                        logoFetcher.fetchLogo(it)
                    )
                }
            }
            match.guestTeamLogoRaster?.let {
                runCatching {
                    itemView.setImageViewUri(
                        R.id.visitor_team_logo,
                        logoFetcher.fetchLogo(it)
                    )
                }
            }

            // Rows are added in list order, so the widget shows earlier matches above later ones.
            parentView.addView(viewID, itemView)
        }
    }

    companion object {
        /**
         * Builds the empty frame for a size: header text plus a loading text in list_is_empty,
         * which updateFrom hides again.
         */
        internal fun createRemoteViewsWithLayoutSize(
            context: Context,
            size: SizeF,
            localeContext: Context
        ): RemoteViews {
            val layoutSize = size.layoutSize
            return RemoteViews(context.packageName, layoutSize.scheduleLayoutID).apply {
                setText(R.id.header, localeContext.getText(layoutSize.scheduleHeaderStringID))
                setText(R.id.list_is_empty, localeContext.getText(R.string.widget_schedule_loading))
            }
        }

        /**
         * Example: a width of 250 selects SMALL; 300 or more selects LARGE.
         */
        private val SizeF.layoutSize
            get() = if (width < LARGE_WIDTH_THRESHOLD)
                LayoutSize.SMALL
            else
                LayoutSize.LARGE

        /**
         * Rows are counted from the height left after the fixed offset and the pivot row. Example:
         * height 250, not live: 250 - 72 - 36 = 142, and 142 / 36 = 3, giving 1 before and 2
         * after. Live: 250 - 72 - 73 = 105, giving 2 rows, 1 before and 1 after. A negative
         * remainder gives 0, so only the pivot row is shown.
         */
        private fun createLayoutConfig(size: SizeF, isLive: Boolean): LayoutConfig {
            val firstMatchHeight = if (isLive) MATCH_HEIGHT_LIVE else MATCH_HEIGHT
            val nVerticalSpace = size.height - HEIGHT_OFFSET - firstMatchHeight
            val nMatchesFit = (nVerticalSpace / MATCH_HEIGHT).toInt().coerceAtLeast(0)
            val nMatchesBeforePivot = nMatchesFit / 2
            val nMatchesAfterPivot = (nMatchesFit - nMatchesBeforePivot).coerceAtLeast(0)
            return LayoutConfig(
                nMatchesBeforePivot = nMatchesBeforePivot,
                nMatchesAfterPivot = nMatchesAfterPivot
            )
        }

        /**
         * Reads the size list stored in the widget's options; null when the options carry no such
         * list.
         */
        private fun getAppWidgetSizes(
            appWidgetManager: AppWidgetManager,
            appWidgetID: Int
        ): ArrayList<SizeF>? = appWidgetManager.getAppWidgetOptions(appWidgetID)
            .getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES)

        /**
         * All intents share request code 0 and the same component. They differ only in their data
         * URI, so each match ID yields its own PendingIntent; a null ID yields a URI with an empty
         * path.
         */
        private fun createPendingIntent(context: Context, matchDayID: String?): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
            intent.data = Uri.parse("hub://match/${matchDayID ?: ""}")
            val flags = PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getActivity(context, 0, intent, flags)
        }

        /**
         * Widths below this use the SMALL layout.
         */
        private const val LARGE_WIDTH_THRESHOLD = 300F
        /**
         * Height of a normal row, used both for the pivot when not live and for each extra row.
         */
        private const val MATCH_HEIGHT = 36F
        /**
         * Height reserved for the pivot row when its match is live.
         */
        private const val MATCH_HEIGHT_LIVE = 73F
        /**
         * Fixed height subtracted before counting rows.
         */
        private const val HEIGHT_OFFSET = 72F
    }

    /**
     * Row counts on each side of the pivot; the window holds nMatchesBeforePivot + 1 +
     * nMatchesAfterPivot rows before clamping.
     */
    private data class LayoutConfig(
        val nMatchesBeforePivot: Int,
        val nMatchesAfterPivot: Int
    )

    /**
     * Bundles the resources for each width class. SMALL shows only day and month and no match
     * title; LARGE shows full date and time plus the title.
     */
    private enum class LayoutSize(
        @param:LayoutRes val scheduleLayoutID: Int,
        @param:StringRes val scheduleHeaderStringID: Int,
        @param:LayoutRes val matchLayoutID: Int,
        @param:LayoutRes val liveMatchLayoutID: Int,
        val hasMatchTitle: Boolean,
        @param:StringRes val kickoffTemplateID: Int,
        val kickoffFormatter: DateTimeFormatter,
        @param:StringRes val kickoffUnknownStringID: Int
    ) {
        SMALL(
            scheduleLayoutID = R.layout.widget_schedule_small,
            scheduleHeaderStringID = R.string.widget_schedule_header_small,
            matchLayoutID = R.layout.widget_scheduled_match_small,
            liveMatchLayoutID = R.layout.widget_scheduled_match_small_live,
            hasMatchTitle = false,
            kickoffTemplateID = R.string.widget_schedule_kickoff_template_small,
            kickoffFormatter = DateTimeFormatter.ofPattern("dd.MM."),
            kickoffUnknownStringID = R.string.widget_schedule_kickoff_unknown_small
        ),
        LARGE(
            scheduleLayoutID = R.layout.widget_schedule_large,
            scheduleHeaderStringID = R.string.widget_schedule_header_large,
            matchLayoutID = R.layout.widget_scheduled_match_large,
            liveMatchLayoutID = R.layout.widget_scheduled_match_large_live,
            hasMatchTitle = true,
            kickoffTemplateID = R.string.widget_schedule_kickoff_template_large,
            kickoffFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"),
            kickoffUnknownStringID = R.string.widget_schedule_kickoff_unknown_large
        )
    }
}
