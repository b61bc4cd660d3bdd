/*
 * Models one remote match update for kotlinx.serialization, with scores, phase start and end
 * times, and goals.
 */
package de.pridaren.werkself.mobile.android.api.remote.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from a payload decode to null instead of
 * failing. Timestamps stay raw strings and are not parsed here.
 */
@Serializable
data class RemoteUpdateContent(
    val homeScore: Int? = null,
    val guestScore: Int? = null,
    val homeScorePenalty: Int? = null,
    val guestScorePenalty: Int? = null,
    val homeScore45: Int? = null,
    val guestScore45: Int? = null,
    val isMatchRunning: Boolean? = null,
    val kickoff: String? = null,
    val firsthalfStartedAt: String? = null,
    val firsthalfEndedAt: String? = null,
    val secondhalfStartedAt: String? = null,
    val secondhalfEndedAt: String? = null,
    val overtimeStartedAt: String? = null,
    val overtimeEndedAt: String? = null,
    val penaltyShootoutStartedAt: String? = null,
    val penaltyShootoutEndedAt: String? = null,
    val goals: List<RemoteGoal>? = null
)
