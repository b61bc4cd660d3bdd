/*
 * Holds one goal as a serializable app model with nullable overtime; toGoal copies a RemoteGoal's
 * five fields by position.
 */
package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteGoal
import kotlinx.serialization.Serializable

@Serializable
data class Goal(
    val player: String,
    val minute: Int,
    val overtime: Int?,
    val b04: Boolean,
    val ownGoal: Boolean
)

fun RemoteGoal.toGoal() = Goal(
    player, minute, overtime, b04, ownGoal
)
