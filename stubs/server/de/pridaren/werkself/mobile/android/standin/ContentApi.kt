// The stand-in for the servers the app talks to (a plain stand-in; no real backend): the content
// API's answers (settings, schedule, live ticker, goals, standings), computed from the data set
// and the current time.
package de.pridaren.werkself.mobile.android.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal class ContentApi(private val data: StandInData, private val anchor: Instant) {

    /** The club's matches in kickoff order. */
    private val clubMatches = data.matches
        .filter { it.home == data.club || it.guest == data.club }
        .sortedBy { it.kickoffMinutes }

    fun kickoff(match: StandInData.Match): Instant =
        anchor.plus(Duration.ofMinutes(match.kickoffMinutes)).truncatedTo(ChronoUnit.MINUTES)

    fun timeline(match: StandInData.Match) = Timeline(kickoff(match))

    /** The goals of [match] scored up to [now], in the order they fell. */
    fun goalsUntil(match: StandInData.Match, now: Instant): List<StandInData.Goal> {
        val timeline = timeline(match)
        return match.goals
            .map { it to timeline.at(it.minute, it.overtime) }
            .filter { (_, at) -> at <= now }
            .sortedBy { (_, at) -> at }
            .map { (goal, _) -> goal }
    }

    /** Home and guest score at [moment]; null before kickoff. */
    private fun score(match: StandInData.Match, moment: Instant): Pair<Int, Int>? {
        if (kickoff(match) > moment) return null
        val goals = goalsUntil(match, moment)
        return goals.count { it.team == match.home } to goals.count { it.team == match.guest }
    }

    /**
     * `/metadata/settings`: the club, the season and the image bases. apiUrl names this same API
     * under a placeholder host ([prefix] is the path the app's base URL has before the route).
     */
    fun settings(prefix: String, excludeRoutes: Boolean): JsonObject = buildJsonObject {
        put("apiUrl", "$PLACEHOLDER_ORIGIN$prefix")
        put("referencedTeamId", data.club)
        put("currentSeasonId", data.season.id)
        put("currentSeasonBundesligaId", data.season.bundesligaId)
        put("primaryImageUri", "$PLACEHOLDER_ORIGIN$MEDIA_PATH")
        put("secondaryImageUri", "$PLACEHOLDER_ORIGIN${MEDIA_PATH}raster/")
        if (!excludeRoutes) putJsonObject("routes") {}
    }

    /** `/gameschedule/{team}/{season}`: the team's matches of that season; null if either is unknown. */
    fun schedule(teamId: String, seasonId: String, now: Instant): JsonArray? {
        if (seasonId != data.season.id || data.team(teamId) == null) return null
        return buildJsonArray {
            data.matches
                .filter { it.home == teamId || it.guest == teamId }
                .sortedBy { it.kickoffMinutes }
                .forEach { match -> add(scheduledMatch(match, now)) }
        }
    }

    private fun scheduledMatch(match: StandInData.Match, now: Instant): JsonObject = buildJsonObject {
        val home = data.team(match.home)
        val guest = data.team(match.guest)
        val score = score(match, now)
        val halfTimeEnd = timeline(match).firstHalfEndedAt
        val halfTime = if (halfTimeEnd <= now) score(match, halfTimeEnd) else null
        put("matchDayId", match.matchDayId)
        put("title", match.title)
        put("homeTeamId", match.home)
        put("guestTeamId", match.guest)
        put("homeTeamAbbreviation", home?.abbreviation ?: match.home.uppercase())
        put("guestTeamAbbreviation", guest?.abbreviation ?: match.guest.uppercase())
        put("homeScore", score?.first)
        put("guestScore", score?.second)
        put("homeScorePenalty", null as Int?)
        put("guestScorePenalty", null as Int?)
        put("homeScore45", halfTime?.first)
        put("guestScore45", halfTime?.second)
        home?.let { put("homeTeamLogo", logo(it, raster = false)) }
        guest?.let { put("guestTeamLogo", logo(it, raster = false)) }
        home?.let { put("homeTeamLogoRaster", logo(it, raster = true)) }
        guest?.let { put("guestTeamLogoRaster", logo(it, raster = true)) }
        put("kickoff", iso(kickoff(match)))
        put("dateUnconfirmed", match.dateUnconfirmed)
    }

    /** A logo object naming PNG files under the image base; [StandInServer] draws them. */
    fun logo(team: StandInData.Team, raster: Boolean): JsonObject = buildJsonObject {
        val base = PLACEHOLDER_ORIGIN + MEDIA_PATH + if (raster) "raster/" else ""
        val file = "${team.id}_${team.logoId}"
        put("id", team.logoId)
        put("name", team.id)
        put("extension", "png")
        put("caption", team.name)
        for ((size, suffix) in listOf("ExtraLarge" to "XL", "Large" to "L", "Medium" to "M",
                "Small" to "S", "ExtraSmall" to "XS", "Zero" to "Q")) {
            put("size${size}PrimarySource", "$base${file}_$suffix.png")
            put("size${size}FallbackSource", "$base${file}_$suffix.png")
        }
    }

    /**
     * `/live_ticker/game_state`: the club's match running at [now] (or ended less than three hours
     * ago), else the next one with a confirmed date, else the last one. Only the moments reached
     * by [now] are reported.
     */
    fun gameState(now: Instant): JsonObject {
        val started = clubMatches.lastOrNull { kickoff(it) <= now }
        val current = started?.takeIf { now < timeline(it).secondHalfEndedAt + AFTERMATH }
            ?: clubMatches.firstOrNull { kickoff(it) > now && !it.dateUnconfirmed }
            ?: started
            ?: return buildJsonObject {}
        val timeline = timeline(current)
        val score = score(current, now)
        return buildJsonObject {
            put("matchDayId", current.matchDayId)
            put("kickoff", iso(timeline.kickoff))
            if (score != null) {
                put("homeScore", score.first)
                put("guestScore", score.second)
                put("isMatchRunning", now < timeline.secondHalfEndedAt)
            }
            putReached("firstHalfStartedAt", timeline.firstHalfStartedAt, now)
            putReached("firstHalfEndedAt", timeline.firstHalfEndedAt, now)
            putReached("secondHalfStartedAt", timeline.secondHalfStartedAt, now)
            putReached("secondHalfEndedAt", timeline.secondHalfEndedAt, now)
        }
    }

    private fun JsonObjectBuilder.putReached(key: String, moment: Instant, now: Instant) {
        if (moment <= now) put(key, iso(moment))
    }

    /** `/matchStatistics/goals?matchDayId=`: the goals fallen by [now]; null for an unknown match. */
    fun goals(matchDayId: String, now: Instant): JsonArray? {
        val match = data.match(matchDayId) ?: return null
        return buildJsonArray {
            goalsUntil(match, now).forEach { goal ->
                addJsonObject {
                    put("player", goal.player)
                    put("minute", goal.minute)
                    goal.overtime?.let { put("overtime", it) }
                    put("b04", goal.team == data.club)
                    put("ownGoal", goal.ownGoal)
                }
            }
        }
    }

    /**
     * `/standings/{bundesligaId}`: the table computed from each team's record, best first (points,
     * then goal difference, then goals scored); null for an unknown season.
     */
    fun standings(bundesligaId: String): JsonArray? {
        if (bundesligaId != data.season.bundesligaId) return null
        val ranked = data.teams.sortedWith(
            compareByDescending<StandInData.Team> { points(it.record) }
                .thenByDescending { it.record.goalsFor - it.record.goalsAgainst }
                .thenByDescending { it.record.goalsFor }
        )
        return buildJsonArray {
            ranked.forEach { team ->
                val record = team.record
                addJsonObject {
                    put("id", "$bundesligaId-${team.id}")
                    putJsonObject("team") {
                        put("id", team.id)
                        put("abbreviation", team.abbreviation)
                        put("shortName", team.shortName)
                        put("isHomeTeam", team.id == data.club)
                        put("logo", logo(team, raster = false))
                        put("logoRaster", logo(team, raster = true))
                    }
                    put("gamesPlayed", record.won + record.tied + record.lost)
                    put("gamesWon", record.won)
                    put("gamesTied", record.tied)
                    put("gamesLost", record.lost)
                    put("goalDifference", record.goalsFor - record.goalsAgainst)
                    put("points", points(record))
                }
            }
        }
    }

    private fun points(record: StandInData.Record) = 3 * record.won + record.tied

    /** The club's matches with a confirmed date, for the calendar feed. */
    fun calendarMatches(): List<StandInData.Match> = clubMatches.filterNot { it.dateUnconfirmed }

    companion object {
        /** Stands for the hosts the app's base URLs name; routing sends every host to the server. */
        const val PLACEHOLDER_ORIGIN = "https://api.standin.invalid"
        const val MEDIA_PATH = "/media/"
        private val AFTERMATH: Duration = Duration.ofHours(3)
        private val ZONE: ZoneId = ZoneId.of("Europe/Berlin")

        /** ISO 8601 with the club's local offset, as `2025-04-12T15:30:00+02:00`. */
        fun iso(instant: Instant): String =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.truncatedTo(ChronoUnit.SECONDS).atZone(ZONE))
    }
}
