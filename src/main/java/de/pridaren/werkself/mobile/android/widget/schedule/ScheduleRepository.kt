/*
 * Builds, stores and returns a match schedule for the team named in the current settings.
 * fetchSchedule reads the settings and asks a Cached instance backed by a preferences DataStore
 * for the schedule. Cached is given a loader lambda that fetches the team's matches with
 * ScheduleRequest and passes them to createSchedule. createSchedule finds the first match from
 * today on and, if that match kicks off today, adds live data from LiveMatchRequest. Schedules are
 * stored as JSON text through encodeToString and decodeFromString, and each entry's expiry is five
 * minutes after its timestamp.
 */
package de.pridaren.werkself.mobile.android.widget.schedule

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

import de.pridaren.werkself.mobile.android.api.model.LiveMatch
import de.pridaren.werkself.mobile.android.api.model.Settings
import de.pridaren.werkself.mobile.android.api.remote.LiveMatchRequest
import de.pridaren.werkself.mobile.android.api.remote.ScheduleRequest
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteLiveMatch
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteScheduledMatch
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.util.Cached
import de.pridaren.werkself.mobile.android.util.DateHelper
import de.pridaren.werkself.mobile.android.util.Timestamped
import de.pridaren.werkself.mobile.android.widget.model.Schedule

import java.time.Duration
import java.time.temporal.ChronoUnit

import kotlinx.datetime.Clock
import kotlinx.datetime.toJavaInstant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

class ScheduleRepository(
    context: Context,
    languageManager: LanguageManager,
    private val settingsRepository: SettingsRepository,
) {

    /**
     * encodeToString and decodeFromString share these keys, so renaming one changes the stored
     * format and stops older stored text from decoding.
     */
    private object Keys {
        const val SETTINGS = "settings"
        const val MATCHES = "matches"
        const val LIVE = "live"
        const val PIVOT_INDEX = "pivot_index"
    }

    companion object {
        private const val TAG = "ScheduleRepository"

        /**
         * The preferencesDataStore delegate gives one DataStore per process for the file name
         * "schedule".
         */
        private val Context.scheduleDataStore: DataStore<Preferences> by preferencesDataStore(name = "schedule")

        private val scheduleValidityDuration: Duration = Duration.ofMinutes(5)

        /**
         * Reverses encodeToString. Settings and live are JSON strings nested inside the outer
         * object and are decoded a second time with kotlinx.serialization. A missing settings,
         * matches or pivot_index key throws JSONException.
         */
        internal fun decodeFromString(string: String): Schedule {
            val jsonObject = JSONObject(string)
            val settings = Json.decodeFromString<Settings>(jsonObject.getString(Keys.SETTINGS))
            val matches = RemoteScheduledMatch.parseList(jsonObject.getJSONArray(Keys.MATCHES))
            val pivotIndex = jsonObject.getInt(Keys.PIVOT_INDEX)
            // encodeToString puts null when there is no live match, and JSONObject.put with null
            // removes the key, so an absent key means no live data.
            val live = if (jsonObject.has(Keys.LIVE)) {
                Json.decodeFromString<LiveMatch>(jsonObject.getString(Keys.LIVE))
            } else {
                null
            }

            return Schedule(settings, matches, pivotIndex, live)
        }

        /**
         * Matches are stored as their own jsonObject, so RemoteScheduledMatch.parseList can
         * rebuild them on decode.
         */
        internal fun encodeToString(schedule: Schedule): String {
            return JSONObject()
                .put(Keys.SETTINGS, Json.encodeToString(schedule.settings))
                .put(Keys.MATCHES, JSONArray(schedule.matches.map { it.jsonObject }))
                .put(Keys.PIVOT_INDEX, schedule.pivotIndex)
                .put(Keys.LIVE, schedule.pivotLive?.let { Json.encodeToString(it) })
                .toString()
        }

        internal suspend fun createSchedule(
            settings: Settings,
            matches: List<RemoteScheduledMatch>,
            liveMatchRequest: LiveMatchRequest,
        ): Timestamped<Schedule> {
            // This is a var because the live fetch time replaces it at the end when live data
            // exists.
            var now = Clock.System.now().toJavaInstant()
            // Truncating an Instant to days gives midnight UTC, so a time of 23:30 UTC becomes
            // 00:00 UTC of the same day, whatever the device time zone.
            val today = now.truncatedTo(ChronoUnit.DAYS)

            // First match kicking off today or later, -1 if there is none
            val pivotIndex = matches.indexOfFirst { match ->
                ScheduleHelper.getKickoff(match)?.toJavaInstant()?.isBefore(today) == false
            }
            // A match without a kickoff gives null in the check above, so it never becomes the
            // pivot. getOrNull turns the -1 for "no match" into null.
            val pivotMatch = matches.getOrNull(pivotIndex)

            // Live data is requested only when the pivot kicks off before the next UTC midnight. A
            // kickoff at 18:00 UTC today triggers the request, while a kickoff tomorrow leaves
            // this null.
            val pivotMatchLive: Timestamped<RemoteLiveMatch>?
            if (
                pivotMatch != null &&
                ScheduleHelper.getKickoff(pivotMatch)?.toJavaInstant()
                    ?.isBefore(today.plus(1, ChronoUnit.DAYS)) == true
            ) {
                // Any exception from the request becomes null. Live data for another matchDayId is
                // dropped, so any live data kept belongs to the pivot. The timestamp is taken
                // after the request returns.
                pivotMatchLive = runCatching { liveMatchRequest() }.getOrNull()
                    ?.takeIf { it.matchDayId == pivotMatch.matchDayId }
                    ?.let { Timestamped(Clock.System.now().toJavaInstant(), it) }
            } else {
                pivotMatchLive = null
            }

            // Each time field of the remote live match is parsed with DateHelper.parseISODate.
            val result = Schedule(
                settings,
                matches,
                pivotIndex,
                pivotMatchLive?.value?.let { remoteLiveMatch ->
                    LiveMatch(
                        matchDayID = remoteLiveMatch.matchDayId,
                        homeScore = remoteLiveMatch.homeScore,
                        guestScore = remoteLiveMatch.guestScore,
                        isMatchRunning = remoteLiveMatch.isMatchRunning,
                        kickoff = DateHelper.parseISODate(remoteLiveMatch.kickoff),
                        firstHalfStartedAt = DateHelper.parseISODate(remoteLiveMatch.firstHalfStartedAt),
                        firstHalfEndedAt = DateHelper.parseISODate(remoteLiveMatch.firstHalfEndedAt),
                        secondHalfStartedAt = DateHelper.parseISODate(remoteLiveMatch.secondHalfStartedAt),
                        secondHalfEndedAt = DateHelper.parseISODate(remoteLiveMatch.secondHalfEndedAt),
                        overtimeStartedAt = DateHelper.parseISODate(remoteLiveMatch.overtimeStartedAt),
                        overtimeEndedAt = DateHelper.parseISODate(remoteLiveMatch.overtimeEndedAt),
                        penaltyShootoutStartedAt = DateHelper.parseISODate(remoteLiveMatch.penaltyShootoutStartedAt),
                        penaltyShootoutEndedAt = DateHelper.parseISODate(remoteLiveMatch.penaltyShootoutEndedAt),
                    )
                },
            )

            // With live data, the result's timestamp is the live fetch time, so the five-minute
            // expiry counts from when the score was read.
            pivotMatchLive?.let { liveMatch ->
                now = liveMatch.timestamp
            }

            return Timestamped(now, result)
        }
    }

    /**
     * The expiry lambda adds five minutes to the stored timestamp.
     */
    private val cachedSchedule = Cached<Settings, Schedule>(
        context.scheduleDataStore,
        Companion::decodeFromString,
        Companion::encodeToString,
        { it.timestamp.plus(scheduleValidityDuration) },
        { settings ->
            val teamID = settings.value.referencedTeamID
            val seasonID = settings.value.currentSeasonID
            // require throws IllegalArgumentException when either ID is null, before any request
            // is made.
            require(teamID != null && seasonID != null) { "incomplete settings" }

            val teamRequest = ScheduleRequest(
                baseUrl = settings.value.apiURL,
                language = languageManager.currentLanguage,
                referencedTeamId = teamID,
                currentSeasonId = seasonID,
            )

            // Unlike the live request, a failure here is not caught and propagates out of the
            // loader.
            val matches = teamRequest()
            val liveMatchRequest = LiveMatchRequest(
                baseUrl = settings.value.apiURL,
                language = languageManager.currentLanguage,
            )

            // The labelled return gives the lambda's result rather than returning from an
            // enclosing function.
            return@Cached createSchedule(settings.value, matches, liveMatchRequest)
        }
    )

    /**
     * Returns null when no settings are available. Otherwise it passes the current instant to
     * Cached.fetch along with the settings.
     */
    suspend fun fetchSchedule(): Timestamped<Schedule>? {
        val settings = settingsRepository.fetchSettings() ?: return null
        val now = Clock.System.now().toJavaInstant()

        return cachedSchedule.fetch(settings, now)
    }

}
