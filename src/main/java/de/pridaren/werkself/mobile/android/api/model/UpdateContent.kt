package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteUpdateContent
import de.pridaren.werkself.mobile.android.util.DateHelper

/**
 * Scores and the running flag pass through unchanged; each timestamp string goes through
 * DateHelper.parseISODate. A null goals list stays null rather than becoming empty.
 */
fun RemoteUpdateContent.toUpdateContent(): UpdateContent = UpdateContent(
    homeScore = homeScore,
    guestScore = guestScore,
    homeScorePenalty = homeScorePenalty,
    guestScorePenalty = guestScorePenalty,
    homeScore45 = homeScore45,
    guestScore45 = guestScore45,
    isMatchRunning = isMatchRunning,
    kickoff = DateHelper.parseISODate(kickoff),
    firsthalfStartedAt = DateHelper.parseISODate(firsthalfStartedAt),
    firsthalfEndedAt = DateHelper.parseISODate(firsthalfEndedAt),
    secondhalfStartedAt = DateHelper.parseISODate(secondhalfStartedAt),
    secondhalfEndedAt = DateHelper.parseISODate(secondhalfEndedAt),
    overtimeStartedAt = DateHelper.parseISODate(overtimeStartedAt),
    overtimeEndedAt = DateHelper.parseISODate(overtimeEndedAt),
    penaltyShootoutStartedAt = DateHelper.parseISODate(penaltyShootoutStartedAt),
    penaltyShootoutEndedAt = DateHelper.parseISODate(penaltyShootoutEndedAt),
    goals = goals?.map { it.toGoal() },
)
