package de.pridaren.werkself.mobile.android.widget.model

import de.pridaren.werkself.mobile.android.util.int
import de.pridaren.werkself.mobile.android.util.string

import org.json.JSONArray
import org.json.JSONObject

/**
 * The teams standing in the table.
 *
 * @property position   The clasification of the team: 1 is best in the table.
 * @property id         The ID of this standing.
 * @property team       The team standing in the table.
 * @property gamesPlayed,gamesWon,gamesTied,gamesLost   Games counts.
 * @property goalDifference The goal difference (GF-GA).
 * @property points     The points the team received based on the standing.
 */
class Standing(val position: Int, val jsonObject: JSONObject) {

    /**
     * The delegates read the JSON field named after each property, so renaming a property changes
     * which key is read.
     */
    val id: String by jsonObject.string
    /**
     * The team object is parsed eagerly, so a standing without a "team" object fails at
     * construction.
     */
    val team: Team = Team(jsonObject.getJSONObject("team"))
    val gamesPlayed: Int by jsonObject.int
    val gamesWon: Int by jsonObject.int
    val gamesTied: Int by jsonObject.int
    val gamesLost: Int by jsonObject.int
    val goalDifference: Int by jsonObject.int
    val points: Int by jsonObject.int

    companion object {
        /**
         * Parse a list of [Standing]s from a [JSONArray]; positions start at 1.
         */
        fun parseList(list: JSONArray): List<Standing> = buildList {
            for (i in 0 until list.length()) {
                // Position comes from array order, not from the JSON: the first element is
                // position 1, so the array must already be sorted by rank.
                add(Standing(i + 1, list.getJSONObject(i)))
            }
        }
    }

    override fun toString(): String = "$position. $team"
}
