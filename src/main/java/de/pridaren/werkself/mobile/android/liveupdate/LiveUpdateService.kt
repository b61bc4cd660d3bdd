/*
 * Keeps a live-match notification on screen while a match is near kickoff or running. A START
 * intent fetches settings, the live match, the schedule entry, both team logos and the goals, then
 * posts a foreground notification that is re-posted on every emission of the ticking match flow.
 * UPDATE intents carry JSON that is merged into the held MatchData. END intents detach the
 * notification and schedule its removal by alarm. matchDataMutableStateFlow is the shared state:
 * onCreate turns it into the minute ticker's start time, and the companion functions turn each
 * snapshot into notification Content.
 */
package de.pridaren.werkself.mobile.android.liveupdate

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.net.toUri

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.api.MatchHelper.createGoals
import de.pridaren.werkself.mobile.android.api.MatchHelper.createLiveMatch
import de.pridaren.werkself.mobile.android.api.MatchHelper.createScheduledMatch
import de.pridaren.werkself.mobile.android.api.model.Goal
import de.pridaren.werkself.mobile.android.api.model.LiveMatch
import de.pridaren.werkself.mobile.android.api.model.ScheduledMatch
import de.pridaren.werkself.mobile.android.api.model.Settings
import de.pridaren.werkself.mobile.android.api.model.toUpdateContent
import de.pridaren.werkself.mobile.android.api.remote.GoalsRequest
import de.pridaren.werkself.mobile.android.api.remote.LiveMatchRequest
import de.pridaren.werkself.mobile.android.api.remote.ScheduleRequest
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteUpdateContent
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.appframe.NotificationChannelInstaller
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import de.pridaren.werkself.mobile.android.ui.MainActivity
import de.pridaren.werkself.mobile.android.ui.liveupdate.Content
import de.pridaren.werkself.mobile.android.ui.liveupdate.createNotification
import de.pridaren.werkself.mobile.android.util.ServiceInfoCompat

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import kotlinx.serialization.json.Json

import timber.log.Timber

class LiveUpdateService : Service() {
    /**
     * onStartCommand dispatches on these action strings. An unknown action, or the null intent of
     * a sticky restart, falls through to the superclass.
     */
    private object Actions {
        private const val PREFIX = "de.pridaren.werkself.mobile.android.liveupdate"
        const val START = "$PREFIX.START"
        const val UPDATE = "$PREFIX.UPDATE"
        const val END = "$PREFIX.END"
    }

    private object Keys {
        private const val PREFIX = "de.pridaren.werkself.mobile.android.liveupdate"
        const val UPDATE_CONTENT = "$PREFIX.update_content"
    }

    /**
     * timestamp is the instant the content is computed for. createContent reads the phase and
     * elapsed minutes from it, so a copy with a newer timestamp advances the clock without
     * refetching. kickoff is held separately because UPDATE content may override it.
     */
    internal data class MatchData(
        val timestamp: Instant,
        val settings: Settings,
        val scheduledMatch: ScheduledMatch,
        val liveMatch: LiveMatch,
        val kickoff: Instant,
        val homeTeamLogo: Uri,
        val visitorTeamLogo: Uri,
        val goals: List<Goal>,
    )

    /**
     * Under a SupervisorJob, a failing child coroutine does not cancel its siblings. onDestroy
     * cancels them all at once. The scope has no dispatcher, so plain launches run on
     * Dispatchers.Default.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(serviceJob)
    /**
     * Holds the collector that posts notifications. Each successful START swaps in a new collector
     * and cancels the previous one, so only one collector posts at a time.
     */
    private val currentObservationJob = AtomicReference<Job?>()

    /**
     * Built lazily because it reads resources through the service context.
     */
    private val settingsRepository: SettingsRepository by lazy {
        val cant = PreddleCanter(getString(R.string.app_id))
        SettingsRepository(this, cant.cant("2a150d15010a1b631201125c09140a001c72555701171f553c0c"), asBayer04App.languageManager)
    }
    /**
     * Context used for all notification text, so the labels follow the app's language setting
     * rather than the system locale.
     */
    private val localeContext: Context by lazy { asBayer04App.languageManager.createLocaleContext(this) }

    /**
     * Stays null until a START fetch succeeds. UPDATE leaves a null value null, so updates that
     * arrive before any fetch are dropped.
     */
    private val matchDataMutableStateFlow = MutableStateFlow<MatchData?>(null)

    // the ticker needs the service's context, which is attached after construction
    private val screenStateAwareMinuteTicker by lazy { ScreenStateAwareMinuteTicker(this, serviceScope) }
    /**
     * combine emits only after both sources have emitted once, and then again on every emission of
     * either source. Each emission is restamped with the current time, so a tick with unchanged
     * data still moves the shown minute forward. Null snapshots are dropped.
     */
    internal val tickingMatchDataFlow by lazy {
        matchDataMutableStateFlow
            .combine(screenStateAwareMinuteTicker.tickFlow) { matchData, _ ->
                matchData?.copy(timestamp = Clock.System.now())
            }
            .filterNotNull()
    }

    private val alarmManager by lazy { getSystemService(AlarmManager::class.java)!! }
    /**
     * elapsedRealtime millis of the pending removal alarm. Long.MIN_VALUE means none is pending,
     * and it lies in the past for every comparison in scheduleNotificationRemoval.
     */
    private val notificationRemovalElapsedRealtime = AtomicLong(Long.MIN_VALUE)

    private var matchData
        get() = matchDataMutableStateFlow.value
        set(newValue) { matchDataMutableStateFlow.value = newValue }

    /**
     * How long the notification stays after the match ends: 20 minutes on pre-production stages,
     * 90 otherwise.
     */
    val delayDuration get() = if (Stage.CURRENT.isPreProduction) 20.minutes else 90.minutes
    /**
     * On stages other than pre-production this is null, so a missing logo makes fetchMatchData
     * return null.
     */
    private val fallbackTeamLogo get() = if (Stage.CURRENT.isPreProduction) "https://media.example/pickerimages/team-logo.png".toUri() else null

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "Created")
        // Feeds the ticker the start of the latest period reached. Penalty shootout beats
        // overtime, overtime beats the second half, and the second half beats the first. The value
        // is null when there is no data, no period has started, or isMatchRunning is false; a null
        // isMatchRunning counts as running.
        serviceScope.launch {
            matchDataMutableStateFlow
                .map { matchData ->
                    matchData?.liveMatch?.let { liveMatch ->
                        val latestPeriodStartedAt = liveMatch.penaltyShootoutStartedAt
                            ?: liveMatch.overtimeStartedAt
                            ?: liveMatch.secondHalfStartedAt
                            ?: liveMatch.firstHalfStartedAt

                        latestPeriodStartedAt
                            .takeIf { liveMatch.isMatchRunning != false }
                    }
                }
                .collect { screenStateAwareMinuteTicker.setStartTime(it) }
        }
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onDestroy() {
        // Clears the ticker's start time before the scope that the ticker runs in is cancelled.
        screenStateAwareMinuteTicker.setStartTime(null)
        serviceJob.cancel()

        Log.d(TAG, "Destroying")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        when (intent?.action) {
            // Fetches on IO and then either ends the service or enters the foreground.
            // START_STICKY lets the system recreate the service after it is killed.
            Actions.START -> {
                serviceScope.launch {
                    // without match data there is nothing to show: the service ends
                    val matchData = withContext(Dispatchers.IO) { fetchMatchData() }
                        ?: return@launch stopSelf(startId)

                    val matchDayId = matchData.liveMatch.matchDayID
                    this@LiveUpdateService.matchData = matchData
                    val now = Clock.System.now()
                    val phase = matchData.liveMatch.getPhase(now)
                    matchDataMutableStateFlow.value = matchData

                    // Ends the service when there is no match day id or the game is over. If an
                    // end time is known, the remaining delay is end + delayDuration − now. For
                    // example, a match ended 30 minutes ago with a 90-minute delay leaves 60
                    // minutes.
                    if (matchDayId == null || phase.isGameOver) {
                        Log.d(TAG, "Stop condition")
                        matchData.liveMatch.getEndTimeIfOver(now)?.let { endedAt ->
                            val effectiveDelayDuration = endedAt + delayDuration - now

                            Log.d(TAG, "Notification removal delay: $effectiveDelayDuration")
                            // While time remains, the notification is posted and then detached so
                            // that it outlives the service. A negative delay posts nothing, and
                            // the alarm is clamped to fire at once.
                            if (effectiveDelayDuration > Duration.ZERO) {
                                notify(matchData)
                                detachNotification()
                            }

                            scheduleNotificationRemoval(effectiveDelayDuration)
                        }

                        // stopSelf(startId) stops the service only if no later start request has
                        // arrived since.
                        stopSelf(startId)
                        return@launch
                    }

                    try {
                        Log.d(TAG, "Starting foreground and updating notification")
                        // Must run before the collector starts posting with the same id. Any
                        // failure here or below is logged and the service stops.
                        ServiceCompat.startForeground(
                            this@LiveUpdateService,
                            NotificationChannelInstaller.NOTIFICATION_ID_LIVE_UPDATES,
                            createNotification(
                                localeContext,
                                createContent(matchData),
                                createContentIntent(this@LiveUpdateService),
                            ),
                            ServiceInfoCompat.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                        )

                        // The collector is launched as a child of this START coroutine. getAndSet
                        // returns the previous collector, which is cancelled.
                        currentObservationJob
                            .getAndSet(launch { tickingMatchDataFlow.collect { notify(it) } })
                            ?.cancel()

                        // A failure to register for pushed updates is swallowed. The notification
                        // still ticks locally.
                        runCatching {
                            NotificationBroker.startLiveUpdates(matchDayId)
                        }

                        // The match is live again, so any removal that is still pending is
                        // dropped.
                        cancelNotificationRemoval()
                    } catch (throwable: Throwable) {
                        Log.w(TAG, "Failed to start foreground service", throwable)
                        stopSelf(startId)
                    }
                }

                START_STICKY
            }
            Actions.UPDATE -> {
                // Runs synchronously, before the merge, so a pending removal is cancelled even
                // when the payload turns out to be invalid.
                cancelNotificationRemoval()

                serviceScope.launch(Dispatchers.Default) {
                    // A missing extra throws at the !! and malformed JSON throws in decoding. Both
                    // failures are caught by runCatching, and the update is silently skipped.
                    val jsonContent = intent.getStringExtra(Keys.UPDATE_CONTENT)
                    runCatching {
                        Json.decodeFromString(RemoteUpdateContent.serializer(), jsonContent!!).toUpdateContent()
                    }.onSuccess { updateContent ->
                        matchDataMutableStateFlow.update { matchData ->
                            matchData?.let {
                                // update applies the merge atomically against concurrent writers.
                                // A null kickoff or null goals in the update keeps the old value,
                                // while the merge methods decide field by field.
                                matchData.copy(
                                    timestamp = Clock.System.now(),
                                    scheduledMatch = matchData.scheduledMatch.merge(updateContent),
                                    liveMatch = matchData.liveMatch.merge(updateContent),
                                    kickoff = updateContent.kickoff ?: matchData.kickoff,
                                    goals = updateContent.goals ?: matchData.goals,
                                )
                            }
                        }
                    }
                }

                START_NOT_STICKY
            }
            // Detaches on the scope's coroutine, then schedules removal after the full
            // delayDuration and stops.
            Actions.END -> {
                serviceScope.launch {
                    detachNotification()
                    scheduleNotificationRemoval(delayDuration)
                    stopSelf(startId)
                }

                START_NOT_STICKY
            }
            else -> super.onStartCommand(intent, flags, startId)
        }

    /**
     * STOP_FOREGROUND_DETACH leaves the notification visible after the service leaves the
     * foreground. Only the removal alarm takes it away afterwards.
     */
    private fun detachNotification() {
        Log.d(TAG, "Detaching notification and stopping foreground")
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
    }

    /**
     * Returns without scheduling if no PendingIntent can be obtained.
     */
    private fun scheduleNotificationRemoval(delayDuration: Duration) {
        val notificationRemovalPendingIntent = getNotificationRemovalPendingIntent()
            ?: return

        val now = SystemClock.elapsedRealtime()
        // A negative delay is clamped to 0, so the trigger is never earlier than now.
        val triggerAtMillis = now + delayDuration.inWholeMilliseconds.coerceAtLeast(0)
        // An earlier removal that is still pending wins over the new one
        val scheduledTriggerAtMillis = notificationRemovalElapsedRealtime.updateAndGet { previousTriggerAtMillis ->
            if (now > previousTriggerAtMillis || previousTriggerAtMillis > triggerAtMillis) {
                triggerAtMillis
            } else {
                previousTriggerAtMillis
            }
        }

        // True only when this call's time won, including ties. Only then is the alarm reset.
        if (scheduledTriggerAtMillis == triggerAtMillis) {
            alarmManager.cancel(notificationRemovalPendingIntent)

            // ELAPSED_REALTIME does not wake the device, and set is inexact, so removal may come
            // later than triggerAtMillis.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                triggerAtMillis,
                notificationRemovalPendingIntent,
            )
        }

        Log.d(TAG, "Scheduled cancellation of notification in $delayDuration.")
    }

    private fun cancelNotificationRemoval() {
        // no removal is pending any more, so the next one is scheduled whatever its time
        notificationRemovalElapsedRealtime.set(Long.MIN_VALUE)
        // remove=true adds FLAG_NO_CREATE, so when no such PendingIntent exists the result is null
        // and nothing is cancelled.
        getNotificationRemovalPendingIntent(remove = true)?.let { notificationRemovalPendingIntent ->
            Log.d(TAG, "Cancelling notification cancellation alarm.")
            alarmManager.cancel(notificationRemovalPendingIntent)
        }
    }

    /**
     * The same request code and explicit receiver intent are used on every call. Scheduling and
     * cancelling therefore address the same PendingIntent.
     */
    private fun getNotificationRemovalPendingIntent(remove: Boolean = false) =
        PendingIntent.getBroadcast(
            this,
            REQUEST_CODE_REMOVE_NOTIFICATION,
            Intent(this, RemoveNotificationReceiver::class.java),
            (if (remove) PendingIntent.FLAG_NO_CREATE else 0) or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Each step can end the chain with null. This happens when the settings lack a team or season,
     * there is no live match or kickoff, the match is outside its window and not live, there is no
     * schedule entry with the same match day or a logo raster is missing, or no logo resolves. Any
     * thrown exception is logged at info level and also gives null.
     */
    internal suspend fun fetchMatchData(): MatchData? {
        return runCatching {
            val settings = settingsRepository.fetchSettings()?.value
            if (settings?.referencedTeamID == null || settings.currentSeasonID == null) {
                return null
            }

            val logoFetcher = asBayer04App.mediaRepository.LogoFetcher(settings)

            val liveMatch = LiveMatchRequest(settings.apiURL, asBayer04App.languageManager.currentLanguage)().let { remoteLiveMatch ->
                remoteLiveMatch?.let { createLiveMatch(it) }
            }
            if (liveMatch?.kickoff == null) {
                return null
            }

            // Only matches that are live or close to their kickoff are shown
            val now = Clock.System.now()
            // For a kickoff at 18:30 the window runs from 16:30, inclusive, to 20:00, exclusive. A
            // live phase skips this check altogether.
            val startOfLiveWindow = liveMatch.kickoff - durationBeforeKickoff
            val endOfLiveWindow = liveMatch.kickoff + durationAfterKickoff
            if (
                !liveMatch.getPhase(now).isLive &&
                (now.toJavaInstant().isBefore(startOfLiveWindow.toJavaInstant()) ||
                    now.toJavaInstant().isBefore(endOfLiveWindow.toJavaInstant()).not())
            ) {
                return null
            }

            // The schedule is searched for the entry with the live match's match day id. Its team
            // logo rasters are required.
            val scheduledMatch = ScheduleRequest(
                baseUrl = settings.apiURL,
                language = asBayer04App.languageManager.currentLanguage,
                referencedTeamId = settings.referencedTeamID,
                currentSeasonId = settings.currentSeasonID,
            )().find { scheduledMatch ->
                scheduledMatch.matchDayId == liveMatch.matchDayID
            }?.let { createScheduledMatch(it) }
            if (scheduledMatch?.homeTeamLogoRaster == null || scheduledMatch.guestTeamLogoRaster == null) {
                return null
            }

            val homeTeamLogo = logoFetcher.fetchLogo(scheduledMatch.homeTeamLogoRaster)
                ?: fallbackTeamLogo

            val visitorTeamLogo = logoFetcher.fetchLogo(scheduledMatch.guestTeamLogoRaster)
                ?: fallbackTeamLogo

            if (homeTeamLogo == null || visitorTeamLogo == null) {
                return null
            }

            // Goals are fetched only when a match day id exists. A null result becomes an empty
            // list when MatchData is built.
            val goals = liveMatch.matchDayID?.let { matchDayId ->
                GoalsRequest(
                    baseUrl = settings.apiURL,
                    language = asBayer04App.languageManager.currentLanguage,
                    matchDayId = matchDayId,
                )()
            }

            Timber.d("fetchMatchData   $goals")

            MatchData(
                timestamp = Clock.System.now(),
                settings = settings,
                scheduledMatch = scheduledMatch,
                liveMatch = liveMatch,
                kickoff = liveMatch.kickoff,
                homeTeamLogo = homeTeamLogo,
                visitorTeamLogo = visitorTeamLogo,
                goals = goals?.let { createGoals(it) }.orEmpty(),
            )
        }.onFailure { throwable ->
            Log.i(TAG, "Fetching match data failed", throwable)
        }.getOrNull()
    }

    /**
     * Called by the ticking collector and by the game-over path in START. It always rebuilds the
     * notification in full from the snapshot.
     */
    internal fun notify(matchData: MatchData) {
        Log.d(TAG, "Updating notification")
        try {
            val notification = createNotification(
                localeContext,
                createContent(matchData),
                createContentIntent(this),
            )

            // The id matches the foreground notification, so this call updates that notification
            // rather than adding a second one.
            NotificationManagerCompat.from(this).notify(NotificationChannelInstaller.NOTIFICATION_ID_LIVE_UPDATES, notification)
        } catch (exception: SecurityException) {
            // Notification could not be posted; ignored
        }
    }

    companion object {
        private val TAG = LiveUpdateService::class.simpleName

        /**
         * Bounds of the window around kickoff used in fetchMatchData.
         */
        private val durationBeforeKickoff = 2.hours
        private val durationAfterKickoff = 90.minutes

        /**
         * Shared by scheduling and cancelling, so both resolve to the same PendingIntent.
         */
        const val REQUEST_CODE_REMOVE_NOTIFICATION = 1

        private fun createIntent(packageContext: Context, action: String) =
            Intent(packageContext, LiveUpdateService::class.java)
                .setAction(action)

        fun createStartIntent(packageContext: Context) =
            createIntent(packageContext, Actions.START)

        /**
         * The raw JSON string is decoded only later, in the UPDATE branch.
         */
        fun createUpdateIntent(packageContext: Context, jsonContent: String) =
            createIntent(packageContext, Actions.UPDATE)
                .putExtra(Keys.UPDATE_CONTENT, jsonContent)

        fun createEndIntent(packageContext: Context) =
            createIntent(packageContext, Actions.END)

        /**
         * The phase is taken at the snapshot's timestamp. The score appears only after kickoff and
         * the halftime score only after the first half.
         */
        private fun createContent(matchData: MatchData): Content {
            val phase = matchData.liveMatch.getPhase(matchData.timestamp)

            return Content(
                homeTeam = matchData.createTeam(
                    teamId = matchData.scheduledMatch.homeTeamID,
                    abbreviation = matchData.scheduledMatch.homeTeamAbbreviation,
                    logo = matchData.homeTeamLogo,
                ),
                score = if (phase.isAfterKickoff) {
                    // The live score falls back to the scheduled one, and the penalty goals are
                    // added. For example, 1 plus 4 penalties shows 5. If either side stays null,
                    // createScore yields no score.
                    createScore(
                        homeScore = (matchData.liveMatch.homeScore
                            ?: matchData.scheduledMatch.homeScore)
                            ?.let { homeScore -> homeScore + (matchData.scheduledMatch.homeScorePenalty ?: 0) },
                        guestScore = (matchData.liveMatch.guestScore
                            ?: matchData.scheduledMatch.guestScore)
                            ?.let { guestScore -> guestScore + (matchData.scheduledMatch.guestScorePenalty ?: 0) },
                    )
                } else {
                    null
                },
                score45 = if (phase.isAfterFirstHalf) {
                    createScore(
                        homeScore = matchData.scheduledMatch.homeScore45,
                        guestScore = matchData.scheduledMatch.guestScore45,
                    )
                } else {
                    null
                },
                state = createState(
                    matchData.liveMatch,
                    matchData.kickoff,
                    matchData.timestamp,
                ),
                visitorTeam = matchData.createTeam(
                    teamId = matchData.scheduledMatch.guestTeamID,
                    abbreviation = matchData.scheduledMatch.guestTeamAbbreviation,
                    logo =  matchData.visitorTeamLogo,
                )
            )
        }

        private fun MatchData.createTeam(teamId: String?, abbreviation: String?, logo: Uri): Content.Team {
            // A team is US when its id equals the referenced team id. A null teamId is therefore
            // THEM, since fetchMatchData only builds data with a non-null referenced id.
            val association = (teamId == settings.referencedTeamID)
                .let { isReferenced ->
                    if (isReferenced) {
                        Content.TeamAssociation.US
                    } else {
                        Content.TeamAssociation.THEM
                    }
                }

            return Content.Team(
                name = abbreviation.orEmpty(),
                logoURI = logo,
                association = association,
                goals = goals
                    .filter { goal -> goal.b04 == (teamId == settings.referencedTeamID) }
                    .createGoals(association),
            )
        }

        /**
         * Own goals get the "(ET) " prefix in front of the player name.
         */
        private fun List<Goal>.createGoals(association: Content.TeamAssociation) =
            map { goal ->
                fun String.localizeOwnGoalIfRequired() =
                    if (goal.ownGoal) {
                        "(ET) $this"
                    } else {
                        this
                    }

                Content.Goal(
                    minute = goal.minute,
                    association = association,
                    player = goal.player.localizeOwnGoalIfRequired(),
                    overtime = goal.overtime,
                )
            }

        /**
         * Yields a score only when both sides are known.
         */
        private fun createScore(homeScore: Int?, guestScore: Int?) =
            if (homeScore != null && guestScore != null) {
                Content.Score(
                    home = homeScore,
                    visitor = guestScore,
                )
            } else {
                null
            }

        /**
         * Precedence: the phase's replacement text, then overtime, then the second half, then the
         * first half, else the pre-kickoff state. The second and first half branches rely on their
         * start instants being set whenever the phase reports them, because a null throws.
         */
        private fun createState(liveMatch: LiveMatch, kickoff: Instant, timestamp: Instant): Content.State {
            val phase = liveMatch.getPhase(timestamp)

            return phase.timeReplacement?.let { timeReplacement ->
                Content.State.StaticTimeReplacement(timeReplacement)
            } ?: liveMatch.overtimeStartedAt?.let { overtimeStartedAt ->
                val elapsedSinceOvertimeStart = (timestamp - overtimeStartedAt).inWholeMinutes.toInt()
                // Overtime minutes continue from 91: 10 whole minutes after overtime start shows
                // 101. Extra time lasts 30 minutes: from 30 elapsed minutes on, the clock holds at 120
                // and the excess shows as added time, so 32 minutes gives 120 with 3.
                val (normalTime, postMatchNumber) = if (elapsedSinceOvertimeStart < 30) {
                    elapsedSinceOvertimeStart + 91 to null
                } else {
                    120 to elapsedSinceOvertimeStart - 29
                }

                Content.State.Running(normalTime, postMatchNumber)
            } ?: if (phase.isAfterFirstHalf) {
                val elapsedSinceHalftime = (timestamp - liveMatch.secondHalfStartedAt!!).inWholeMinutes.toInt()
                // Ten whole minutes into the second half shows 56. At 47 minutes the clock holds
                // at 90 with 3 added.
                val (normalTime, postMatchNumber) = if (elapsedSinceHalftime < 45) {
                    elapsedSinceHalftime + 46 to null
                } else {
                    90 to elapsedSinceHalftime - 44
                }

                Content.State.Running(normalTime, postMatchNumber)
            } else if (phase.isAfterKickoff) {
                val elapsedSinceKickoff = (timestamp - liveMatch.firstHalfStartedAt!!).inWholeMinutes.toInt()
                // The clock counts from 1: 0 elapsed minutes shows 1, and 45 shows 45 with 1
                // added.
                val (normalTime, postMatchNumber) = if (elapsedSinceKickoff < 45) {
                    elapsedSinceKickoff + 1 to null
                } else {
                    45 to elapsedSinceKickoff - 44
                }

                Content.State.Running(normalTime, postMatchNumber)
            } else {
                Content.State.BeforeKickoff(kickoff)
            }
        }

        /**
         * Tapping the notification opens MainActivity with a match URI as its data. Request code 0
         * with FLAG_IMMUTABLE is used.
         */
        private fun createContentIntent(context: Context) =
            Intent(context, MainActivity::class.java).apply {
                data = "hub://match/".toUri()
            }.let { intent -> PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE) }
    }
}
