package de.pridaren.werkself.mobile.android.widget.model

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteLogo
import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.string

import org.json.JSONObject

/**
 * A team.
 *
 * @property id         The ID of the team.
 * @property abbreviation   The abbreviation of the team.
 * @property shortName  The short name of the team.
 * @property isHomeTeam Is this team the home team?
 * @property logo       A [RemoteLogo] of the team. Logos might be missing.
 */
class Team (jsonObject: JSONObject) {

    val id: String by jsonObject.string
    val abbreviation: String by jsonObject.string
    val shortName: String by jsonObject.string
    /**
     * Read through the same name-based delegate as the other fields; the standings use this flag
     * to locate the home team.
     */
    val isHomeTeam: Boolean by jsonObject.boolean
    /**
     * Both logos are optional; a missing or non-object field yields null instead of failing.
     */
    val logo: RemoteLogo? = jsonObject.optJSONObject("logo")?.let(::RemoteLogo)
    val logoRaster: RemoteLogo? = jsonObject.optJSONObject("logoRaster")?.let(::RemoteLogo)

    override fun toString(): String = shortName
}
