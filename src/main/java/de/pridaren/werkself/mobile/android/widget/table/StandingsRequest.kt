/*
 * Requests one Bundesliga season's standings from the base URL's /standings path in the given
 * language, then parses the JSON array reply into Standing objects.
 */
package de.pridaren.werkself.mobile.android.widget.table

import de.pridaren.werkself.mobile.android.api.remote.Bayer04ApiRequest
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.widget.model.Standing

import org.json.JSONArray

class StandingsRequest(baseUrl: String, language: Language, bundesligaId: String) : Bayer04ApiRequest<List<Standing>>(baseUrl, language) {

    override val path = "/standings/$bundesligaId"

    /**
     * JSONArray throws JSONException if the body is not a JSON array.
     */
    override suspend fun parse(rawResult: String): List<Standing> {
        return Standing.parseList(JSONArray(rawResult))
    }

}
