// The stand-in for the servers the app talks to (a plain stand-in; no real backend): the data set
// its answers are computed from, read from standin-data.json beside this file (a test resource),
// and the match timeline derived from it.
package de.pridaren.werkself.mobile.android.standin

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.time.Duration
import java.time.Instant

@Serializable
data class StandInData(
    val club: String,
    val season: Season,
    val accessTokenMinutes: Long,
    val teams: List<Team>,
    val matches: List<Match>,
    val users: List<User>,
    val walletApps: List<WalletApp>,
    val streams: List<Stream>,
) {
    @Serializable
    data class Season(val id: String, val bundesligaId: String)

    @Serializable
    data class Team(
        val id: String,
        val logoId: Long,
        val name: String,
        val shortName: String,
        val abbreviation: String,
        val colour: String,
        val venue: String,
        val record: Record,
    )

    /** A team's season so far; the standings are computed from it. */
    @Serializable
    data class Record(val won: Int, val tied: Int, val lost: Int, val goalsFor: Int, val goalsAgainst: Int)

    /** A match of the club; its kickoff is [kickoffMinutes] after the server's anchor moment. */
    @Serializable
    data class Match(
        val matchDayId: String,
        val title: String,
        val home: String,
        val guest: String,
        val kickoffMinutes: Long,
        val dateUnconfirmed: Boolean = false,
        val goals: List<Goal> = emptyList(),
    )

    /** A goal counted for [team] in [minute] (+[overtime] stoppage minutes) of its half. */
    @Serializable
    data class Goal(
        val team: String,
        val player: String,
        val minute: Int,
        val overtime: Int? = null,
        val ownGoal: Boolean = false,
    )

    @Serializable
    data class User(
        val contactId: String,
        val email: String,
        val firstName: String?,
        val lastName: String?,
        val age: Int?,
        val customerNo: String?,
        val memberSince: String?,
        val customerGroup: List<String>,
        val homeCity: String?,
        val homePostalCode: String?,
        val homeStreet: String?,
        val sex: String?,
        val title: String?,
        val acceptsInfos: Boolean,
    )

    @Serializable
    data class WalletApp(val id: String, val url: String, val colour: String, val titles: List<Title>) {
        @Serializable
        data class Title(val lang: String, val value: String, val fallback: Boolean = false)
    }

    /** A radio stream the server makes: [seconds] of a [toneHz] sine tone, served under [file]. */
    @Serializable
    data class Stream(val file: String, val seconds: Int, val toneHz: Int)

    fun team(id: String): Team? = teams.firstOrNull { it.id == id }

    fun match(matchDayId: String): Match? = matches.firstOrNull { it.matchDayId == matchDayId }

    companion object {
        private const val RESOURCE = "standin-data.json"

        @OptIn(ExperimentalSerializationApi::class)
        private val json = Json { allowComments = true }

        /** The data set shipped beside this class. */
        fun load(): StandInData {
            val text = StandInData::class.java.getResourceAsStream(RESOURCE)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("$RESOURCE is not on the class path (a test resource from stubs/server)")
            return parse(text)
        }

        fun parse(text: String): StandInData = json.decodeFromString(serializer(), text)
    }
}

/**
 * When each period of a match starts and ends, from its kickoff: halves of 45 minutes with two and
 * four minutes of stoppage time and a 15 minute break.
 */
class Timeline(val kickoff: Instant) {
    val firstHalfStartedAt: Instant = kickoff
    val firstHalfEndedAt: Instant = kickoff + minutes(45 + 2)
    val secondHalfStartedAt: Instant = firstHalfEndedAt + minutes(15)
    val secondHalfEndedAt: Instant = secondHalfStartedAt + minutes(45 + 4)

    /** The moment of a goal in [minute] (+[overtime]) of the match. */
    fun at(minute: Int, overtime: Int?): Instant {
        val extra = (overtime ?: 0).toLong()
        return if (minute <= 45) {
            firstHalfStartedAt + minutes(minute + extra)
        } else {
            secondHalfStartedAt + minutes(minute - 45 + extra)
        }
    }

    private fun minutes(count: Number): Duration = Duration.ofMinutes(count.toLong())
}
