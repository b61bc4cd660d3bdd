/*
 * Maps numeric calendar ids to display-name string resources.
 */
package de.pridaren.werkself.mobile.android.calendar

import de.pridaren.werkself.mobile.android.R

object CalendarName {
    private val map = mapOf(
        33 to R.string.calendar_name_33,
        240 to R.string.calendar_name_240,
        897 to R.string.calendar_name_897,
        1498 to R.string.calendar_name_1498,
    )

    /**
     * Unlisted ids, e.g. 5, return R.string.calendar_name_default.
     */
    fun of(id: Int) = map[id] ?: R.string.calendar_name_default
}
