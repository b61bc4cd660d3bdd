package de.pridaren.werkself.mobile.android.widget.model

import de.pridaren.werkself.mobile.android.api.model.Settings

/**
 * Data class which contains the standings.
 *
 * @property settings   The app settings related to this data.
 * @property standings  A list of standings.
 */
data class StandingsData internal constructor(
    val settings: Settings,
    val standings: ArrayList<Standing>
) {
    /** The index of the home team in [standings], or -1 if it is not contained. */
    val indexOfHomeTeam = standings.indexOfFirst { it.team.isHomeTeam }
}
