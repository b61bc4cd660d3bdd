/*
 * Wraps one scheduled match's JSON object and exposes its fields as typed properties read through
 * delegate helpers. Logo fields are wrapped in RemoteLogo once, at construction. parseList turns a
 * JSON array into a list of these wrappers.
 */
package de.pridaren.werkself.mobile.android.api.remote.model

import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.nullableInt
import de.pridaren.werkself.mobile.android.util.nullableString
import de.pridaren.werkself.mobile.android.util.string
import org.json.JSONArray
import org.json.JSONObject

class RemoteScheduledMatch(val jsonObject: JSONObject) {

    companion object {

        /**
         * Keeps array order and drops any element that getJSONObject cannot return as an object.
         * For example, [{…}, 5, {…}] gives two matches, and an empty array gives an empty list.
         */
        fun parseList(list: JSONArray): List<RemoteScheduledMatch> = buildList<RemoteScheduledMatch> {
            (0 until list.length()).forEach { index ->
                runCatching { list.getJSONObject(index) }.getOrNull()
                    ?.let { RemoteScheduledMatch(it) }
                    ?.let(::add)
            }
        }
    }

    val title by jsonObject.nullableString
    val homeTeamId by jsonObject.nullableString
    val guestTeamId by jsonObject.nullableString

    val guestTeamAbbreviation by jsonObject.string
    val homeTeamAbbreviation by jsonObject.string

    val homeScore by jsonObject.nullableInt
    val guestScore by jsonObject.nullableInt

    val homeScorePenalty by jsonObject.nullableInt
    val guestScorePenalty by jsonObject.nullableInt

    val homeScore45 by jsonObject.nullableInt
    val guestScore45 by jsonObject.nullableInt

    /**
     * optJSONObject yields null when the key is missing or not an object, so the logo is then
     * null.
     */
    val homeTeamLogo = jsonObject.optJSONObject("homeTeamLogo")?.let { RemoteLogo(it) }
    val guestTeamLogo = jsonObject.optJSONObject("guestTeamLogo")?.let { RemoteLogo(it) }
    val homeTeamLogoRaster = jsonObject.optJSONObject("homeTeamLogoRaster")?.let { RemoteLogo(it) }
    val guestTeamLogoRaster = jsonObject.optJSONObject("guestTeamLogoRaster")?.let { RemoteLogo(it) }

    val kickoff by jsonObject.nullableString
    val dateUnconfirmed by jsonObject.boolean

    val matchDayId by jsonObject.nullableString
}
