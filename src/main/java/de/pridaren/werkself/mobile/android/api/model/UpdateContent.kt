/*
 * Converts a remote match update into a serializable local model, turning each timestamp string
 * into an Instant through DateHelper and each remote goal through toGoal. Scores and the running
 * flag are copied unchanged, and every field stays nullable, so missing data passes through as
 * null.
 */
package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteUpdateContent
import de.pridaren.werkself.mobile.android.util.DateHelper
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Remote names such as firsthalfStartedAt map to camel-case firstHalfStartedAt; a null goals list
 * stays null rather than becoming empty, and a present list keeps its order.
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
    firstHalfStartedAt = DateHelper.parseISODate(firsthalfStartedAt),
    firstHalfEndedAt = DateHelper.parseISODate(firsthalfEndedAt),
    secondHalfStartedAt = DateHelper.parseISODate(secondhalfStartedAt),
    secondHalfEndedAt = DateHelper.parseISODate(secondhalfEndedAt),
    overtimeStartedAt = DateHelper.parseISODate(overtimeStartedAt),
    overtimeEndedAt = DateHelper.parseISODate(overtimeEndedAt),
    penaltyShootoutStartedAt = DateHelper.parseISODate(penaltyShootoutStartedAt),
    penaltyShootoutEndedAt = DateHelper.parseISODate(penaltyShootoutEndedAt),
    goals = goals?.map { it.toGoal() },
)

/**
 * No property has a default value, so each must be passed to the constructor, even when null.
 */
@Serializable
data class UpdateContent(
    val homeScore: Int?,
    val guestScore: Int?,
    val homeScorePenalty: Int?,
    val guestScorePenalty: Int?,
    val homeScore45: Int?,
    val guestScore45: Int?,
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
    val goals: List<Goal>?,
)
