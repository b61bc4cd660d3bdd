/*
 * getPhase finds the period at a given moment from which reported timestamps lie at or before it.
 * It checks the latest period first, so the first reached moment decides. getEndTimeIfOver uses
 * that phase to pick the final end moment. merge folds a partial update into a copy, keeping every
 * value the update leaves null, and never changes matchDayID.
 */
package de.pridaren.werkself.mobile.android.api.model

import androidx.annotation.StringRes
import de.pridaren.werkself.mobile.android.R
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.time.Duration.Companion.minutes

/**
 * The state of a match as the live ticker reports it: scores and the moments each period started
 * and ended.
 */
@Serializable
data class LiveMatch(
    val matchDayID: String?,
    val homeScore: Int?,
    val guestScore: Int?,
    val isMatchRunning: Boolean?,
    val kickoff: Instant?,
    val firstHalfStartedAt: Instant?,
    val firstHalfEndedAt: Instant?,
    val secondHalfStartedAt: Instant?,
    val secondHalfEndedAt: Instant?,
    val overtimeStartedAt: Instant?,
    val overtimeEndedAt: Instant?,
    val penaltyShootoutStartedAt: Instant?,
    val penaltyShootoutEndedAt: Instant?,
) {

    /**
     * The periods of a match. A phase with a [timeReplacement] shows that label instead of a
     * running clock.
     */
    enum class Phase(
        val isLive: Boolean = true,
        val isAfterKickoff: Boolean = true,
        val isAfterFirstHalf: Boolean = false,
        val isGameOver: Boolean = false,
        @StringRes val timeReplacement: Int? = null,
    ) {
        /**
         * The default flags mean a live phase after kickoff and before half-time. Each entry
         * overrides only the flags that differ, so only UNKNOWN and BEFORE_KICKOFF are not after
         * kickoff.
         */
        UNKNOWN(isLive = false, isAfterKickoff = false),
        BEFORE_KICKOFF(isLive = false, isAfterKickoff = false),
        /**
         * These two take all defaults: live, after kickoff, not yet after the first half.
         */
        FIRST_HALF_RUNNING,
        FIRST_HALF_OVERTIME,
        HALF_TIME_BREAK(isAfterFirstHalf = true, timeReplacement = R.string.live_update_half_time),
        SECOND_HALF_RUNNING(isAfterFirstHalf = true),
        SECOND_HALF_OVERTIME(isAfterFirstHalf = true),
        SECOND_HALF_END(isAfterFirstHalf = true, timeReplacement = R.string.live_update_break),
        OVERTIME_RUNNING(isAfterFirstHalf = true),
        OVERTIME_ENDED(isAfterFirstHalf = true, timeReplacement = R.string.live_update_break),
        BREAK_BEFORE_PENALTY_SHOOTOUT(isAfterFirstHalf = true, timeReplacement = R.string.live_update_break),
        PENALTY_SHOOTOUT_RUNNING(isAfterFirstHalf = true, timeReplacement = R.string.live_update_penalty_shootout),
        /**
         * The only phase with isGameOver set, which getEndTimeIfOver tests. It is not live, yet it
         * counts as after kickoff.
         */
        GAME_OVER(isLive = false, isAfterFirstHalf = true, isGameOver = true, timeReplacement = R.string.live_update_game_over),
    }

    /** The phase at [now], counting only the moments reported up to then. */
    fun getPhase(now: Instant): Phase {
        // A null moment is never reached, and neither is one later than now. For example, a second
        // half starting at 10:00 does not count at 9:59, so the earlier checks decide.
        fun Instant?.reached() = this != null && this <= now
        // Over only when the flag is explicitly false; a null flag counts as still running.
        val isOver = isMatchRunning == false

        // With firstHalfEndedAt and secondHalfStartedAt both reached, the second-half branch wins
        // because it comes first.
        return when {
            penaltyShootoutEndedAt.reached() -> Phase.GAME_OVER
            penaltyShootoutStartedAt.reached() -> Phase.PENALTY_SHOOTOUT_RUNNING
            overtimeEndedAt.reached() -> when {
                isOver -> Phase.GAME_OVER
                // A tie needs a known home score equal to the guest score: 2:2 gives the break
                // before penalties, 3:2 or a missing guest score gives OVERTIME_ENDED.
                homeScore != null && homeScore == guestScore -> Phase.BREAK_BEFORE_PENALTY_SHOOTOUT
                else -> Phase.OVERTIME_ENDED
            }
            overtimeStartedAt.reached() -> Phase.OVERTIME_RUNNING
            secondHalfEndedAt.reached() -> if (isOver) Phase.GAME_OVER else Phase.SECOND_HALF_END
            // reached() returned true, so the start is not null here. Forty-four minutes after the
            // start gives SECOND_HALF_RUNNING and 46 minutes gives SECOND_HALF_OVERTIME.
            secondHalfStartedAt.reached() ->
                if (now - secondHalfStartedAt!! < HALF_DURATION) Phase.SECOND_HALF_RUNNING else Phase.SECOND_HALF_OVERTIME
            firstHalfEndedAt.reached() -> Phase.HALF_TIME_BREAK
            firstHalfStartedAt.reached() ->
                if (now - firstHalfStartedAt!! < HALF_DURATION) Phase.FIRST_HALF_RUNNING else Phase.FIRST_HALF_OVERTIME
            // A known kickoff with no half started yet gives BEFORE_KICKOFF, even when the kickoff
            // time has passed.
            kickoff != null -> Phase.BEFORE_KICKOFF
            else -> Phase.UNKNOWN
        }
    }

    /** The moment the match ended, if it is over at [now]. */
    fun getEndTimeIfOver(now: Instant): Instant? =
        if (getPhase(now).isGameOver) penaltyShootoutEndedAt ?: overtimeEndedAt ?: secondHalfEndedAt else null

    /** Takes each value the update carries, keeping the others. */
    fun merge(updateContent: UpdateContent): LiveMatch = copy(
        homeScore = updateContent.homeScore ?: homeScore,
        guestScore = updateContent.guestScore ?: guestScore,
        isMatchRunning = updateContent.isMatchRunning ?: isMatchRunning,
        kickoff = updateContent.kickoff ?: kickoff,
        firstHalfStartedAt = updateContent.firstHalfStartedAt ?: firstHalfStartedAt,
        firstHalfEndedAt = updateContent.firstHalfEndedAt ?: firstHalfEndedAt,
        secondHalfStartedAt = updateContent.secondHalfStartedAt ?: secondHalfStartedAt,
        secondHalfEndedAt = updateContent.secondHalfEndedAt ?: secondHalfEndedAt,
        overtimeStartedAt = updateContent.overtimeStartedAt ?: overtimeStartedAt,
        overtimeEndedAt = updateContent.overtimeEndedAt ?: overtimeEndedAt,
        penaltyShootoutStartedAt = updateContent.penaltyShootoutStartedAt ?: penaltyShootoutStartedAt,
        penaltyShootoutEndedAt = updateContent.penaltyShootoutEndedAt ?: penaltyShootoutEndedAt,
    )

    private companion object {
        // The length of a half in both halves; at or past it, the running half counts as overtime.
        val HALF_DURATION = 45.minutes
    }
}
