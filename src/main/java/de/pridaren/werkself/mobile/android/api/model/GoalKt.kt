@file:JvmName("GoalKt")

package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteGoal

/**
 * Same positional mapping as MatchHelper.createGoals, applied to a single goal.
 */
fun RemoteGoal.toGoal() = Goal(
    player, minute, overtime, b04, ownGoal
)
