/*
 * Checks how LiveMatch derives its phase at a given moment from its half, extra-time and shootout
 * timestamps and its running flag. It also checks that an end time is given only once the game is
 * over. Finally it checks how an UpdateContent merges into LiveMatch and ScheduledMatch: null
 * fields keep the old value. The fixture is a 2:1 match with the first half from minute 0 to 47
 * and the second from 62 to 110, no longer running.
 */
package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.api.model.LiveMatch.Phase
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.time.Duration.Companion.minutes

class LiveMatchTest {
    private val kickoff = Instant.parse("2026-05-16T13:30:00Z")
    /**
     * Moment [minutes] after kickoff; negative values lie before it.
     */
    private fun at(minutes: Int) = kickoff + minutes.minutes

    private val match = LiveMatch(
        "md-1", 2, 1, false, kickoff,
        firstHalfStartedAt = at(0), firstHalfEndedAt = at(47),
        secondHalfStartedAt = at(62), secondHalfEndedAt = at(110),
        overtimeStartedAt = null, overtimeEndedAt = null,
        penaltyShootoutStartedAt = null, penaltyShootoutEndedAt = null,
    )

    @Test
    fun phaseFollowsTheTimelineUpToTheGivenMoment() {
        assertEquals(Phase.BEFORE_KICKOFF, match.getPhase(at(-5)))
        assertEquals(Phase.FIRST_HALF_RUNNING, match.getPhase(at(44)))
        // Minute 46 is past 45 minutes of play, while the first half ends only at 47, so the phase
        // is its added time.
        assertEquals(Phase.FIRST_HALF_OVERTIME, match.getPhase(at(46)))
        // Minute 50 lies between the first half's end at 47 and the second's start at 62.
        assertEquals(Phase.HALF_TIME_BREAK, match.getPhase(at(50)))
        assertEquals(Phase.SECOND_HALF_RUNNING, match.getPhase(at(100)))
        // The second half started at 62, so minute 100 is 38 minutes in and minute 108 is past its
        // 45 minutes, with the end at 110 still ahead.
        assertEquals(Phase.SECOND_HALF_OVERTIME, match.getPhase(at(108)))
        assertEquals(Phase.GAME_OVER, match.getPhase(at(111)))
        // With neither kickoff nor a first-half start there is nothing to place the moment
        // against.
        assertEquals(Phase.UNKNOWN, match.copy(kickoff = null, firstHalfStartedAt = null).getPhase(at(0)))

        assertFalse(match.getPhase(at(-5)).isLive)
        assertTrue(match.getPhase(at(50)).let { it.isLive && it.isAfterKickoff && it.isAfterFirstHalf })
        assertTrue(match.getPhase(at(111)).isGameOver)
    }

    @Test
    fun endTimeIsKnownOnlyOnceTheGameIsOver() {
        assertNull(match.getEndTimeIfOver(at(100)))
        assertEquals(at(110), match.getEndTimeIfOver(at(111)))
        // a match still running after the second half waits for extra time
        assertEquals(Phase.SECOND_HALF_END, match.copy(isMatchRunning = true).getPhase(at(111)))
        // While the flag says running, minute 111 is not game over, so there is no end time.
        assertNull(match.copy(isMatchRunning = true).getEndTimeIfOver(at(111)))
    }

    @Test
    fun aLevelScoreAfterExtraTimeGoesToPenalties() {
        // A 1:1 with extra time from minute 115 to 150; at 151 the level score decides the phase.
        val extraTime = match.copy(isMatchRunning = true, homeScore = 1, guestScore = 1, overtimeStartedAt = at(115), overtimeEndedAt = at(150))
        assertEquals(Phase.OVERTIME_RUNNING, extraTime.getPhase(at(120)))
        assertEquals(Phase.BREAK_BEFORE_PENALTY_SHOOTOUT, extraTime.getPhase(at(151)))
        // At 2:1 the same moment counts only as extra time ended, with no shootout ahead.
        assertEquals(Phase.OVERTIME_ENDED, extraTime.copy(homeScore = 2).getPhase(at(151)))
        assertEquals(Phase.PENALTY_SHOOTOUT_RUNNING, extraTime.copy(penaltyShootoutStartedAt = at(155)).getPhase(at(156)))
    }

    @Test
    fun mergeTakesOnlyTheValuesAnUpdateCarries() {
        // Only homeScore and overtimeStartedAt are set; every other field is null and must leave
        // the match as it was.
        val update = UpdateContent(
            homeScore = 3, guestScore = null, homeScorePenalty = null, guestScorePenalty = null,
            homeScore45 = null, guestScore45 = null, isMatchRunning = null, kickoff = null,
            firstHalfStartedAt = null, firstHalfEndedAt = null, secondHalfStartedAt = null,
            secondHalfEndedAt = null, overtimeStartedAt = at(115), overtimeEndedAt = null,
            penaltyShootoutStartedAt = null, penaltyShootoutEndedAt = null, goals = null,
        )
        val merged = match.merge(update)
        assertEquals(3, merged.homeScore)
        // guestScore is null in the update, so the old 1 stays.
        assertEquals(1, merged.guestScore)
        assertEquals(at(62), merged.secondHalfStartedAt)
        assertEquals(at(115), merged.overtimeStartedAt)

        // Positional arguments: the scores are 2 and 1 and the half-time scores 1 and 0. The
        // merged result keeps all of these but the new home score of 3.
        val scheduled = ScheduledMatch("md-1", null, "b04", "bvb", "B04", "BVB", 2, 1, null, null, 1, 0, null, null, null, null, kickoff, false)
            .merge(update)
        assertEquals(listOf(3, 1, 1, 0), listOf(scheduled.homeScore, scheduled.guestScore, scheduled.homeScore45, scheduled.guestScore45))
        assertEquals(kickoff, scheduled.kickoff)
    }
}
