/*
 * Converts the remote API models for scheduled matches, live matches and goals into the app's own
 * model classes. Each function is a stateless mapping: most fields are copied unchanged, while
 * every timestamp string goes through DateHelper.parseISODate. Values are passed by position, so
 * their order must match the target constructor's parameter order.
 */
package de.pridaren.werkself.mobile.android.api

import de.pridaren.werkself.mobile.android.api.model.Goal
import de.pridaren.werkself.mobile.android.api.model.LiveMatch
import de.pridaren.werkself.mobile.android.api.model.ScheduledMatch
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteGoal
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteLiveMatch
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteScheduledMatch
import de.pridaren.werkself.mobile.android.util.DateHelper

object MatchHelper {
    /**
     * Copies team ids, abbreviations, both logo variants and the full-time, penalty and half-time
     * (45) scores; only kickoff is parsed.
     */
    fun createScheduledMatch(remote: RemoteScheduledMatch) = ScheduledMatch(
        remote.matchDayId,
        remote.title,
        remote.homeTeamId,
        remote.guestTeamId,
        remote.homeTeamAbbreviation,
        remote.guestTeamAbbreviation,
        remote.homeScore,
        remote.guestScore,
        remote.homeScorePenalty,
        remote.guestScorePenalty,
        remote.homeScore45,
        remote.guestScore45,
        remote.homeTeamLogo,
        remote.guestTeamLogo,
        remote.homeTeamLogoRaster,
        remote.guestTeamLogoRaster,
        DateHelper.parseISODate(remote.kickoff),
        remote.dateUnconfirmed
    )

    /**
     * Parses nine timestamps: kickoff plus the start and end of both halves, overtime and the
     * penalty shootout.
     */
    fun createLiveMatch(remote: RemoteLiveMatch) = LiveMatch(
        remote.matchDayId,
        remote.homeScore,
        remote.guestScore,
        remote.isMatchRunning,
        DateHelper.parseISODate(remote.kickoff),
        DateHelper.parseISODate(remote.firstHalfStartedAt),
        DateHelper.parseISODate(remote.firstHalfEndedAt),
        DateHelper.parseISODate(remote.secondHalfStartedAt),
        DateHelper.parseISODate(remote.secondHalfEndedAt),
        DateHelper.parseISODate(remote.overtimeStartedAt),
        DateHelper.parseISODate(remote.overtimeEndedAt),
        DateHelper.parseISODate(remote.penaltyShootoutStartedAt),
        DateHelper.parseISODate(remote.penaltyShootoutEndedAt),
    )

    /**
     * Maps each RemoteGoal to a Goal in list order; an empty list gives an empty list.
     */
    fun createGoals(remote: List<RemoteGoal>) = remote.map {
        Goal(
            it.player,
            it.minute,
            it.overtime,
            it.b04,
            it.ownGoal
        )
    }

}
