package de.pridaren.werkself.mobile.android.api.model

import kotlinx.serialization.Serializable

/**
 * overtime is nullable; minute alone holds regulation time.
 */
@Serializable
data class Goal(
    val player: String,
    val minute: Int,
    val overtime: Int?,
    val b04: Boolean,
    val ownGoal: Boolean
)
