package de.pridaren.werkself.mobile.android.api.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Every field is nullable, so a payload may carry only some of these values and each must be
 * null-checked before use. Instants are decoded through kotlinx-datetime's Instant serializer.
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
