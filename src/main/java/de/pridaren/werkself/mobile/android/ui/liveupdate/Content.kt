/*
 * Immutable snapshot of a match for the live-update views: two teams with their goal lists,
 * optional scores, and a state that is exactly one of three sealed variants.
 */
package de.pridaren.werkself.mobile.android.ui.liveupdate

import android.net.Uri
import kotlinx.datetime.Instant

data class Content(
    val homeTeam: Team,
    val score: Score?,
    val score45: Score?,
    val state: State,
    val visitorTeam: Team,
) {

    data class Team(
        val name: String,
        val logoURI: Uri,
        val association: TeamAssociation,
        val goals: List<Goal>,
    )

    data class Goal(
        val minute: Int,
        val association: TeamAssociation,
        val player: String,
        val overtime: Int? = null,
    )

    data class Score(
        val home: Int,
        val visitor: Int,
    )

    /**
     * Sealed, so a when over State covers BeforeKickoff, Running and StaticTimeReplacement without
     * an else branch.
     */
    sealed interface State {
        data class BeforeKickoff(
            val kickoff: Instant,
        ) : State

        data class Running(
            val minute: Int,
            val overtime: Int?
        ) : State
        data class StaticTimeReplacement(
            val timeReplacement: Int
        ) : State
    }

    enum class TeamAssociation {
        US,
        THEM
    }
}
