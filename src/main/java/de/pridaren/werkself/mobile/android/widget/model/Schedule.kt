package de.pridaren.werkself.mobile.android.widget.model

import de.pridaren.werkself.mobile.android.api.model.LiveMatch
import de.pridaren.werkself.mobile.android.api.model.Settings
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteScheduledMatch

/**
 * The schedule of a season.
 *
 * @property settings   The app settings related to this data.
 * @property matches    A list of matches.
 * @property pivotIndex The index of the selected match in [matches].
 * @property pivotLive  The current live match, if there is one.
 */
data class Schedule internal constructor(
    val settings: Settings,
    val matches: List<RemoteScheduledMatch>,
    val pivotIndex: Int,
    val pivotLive: LiveMatch?
)
