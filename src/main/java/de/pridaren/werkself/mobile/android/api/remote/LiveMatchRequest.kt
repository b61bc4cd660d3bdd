/*
 * Fetches the live ticker's current game state and wraps the body, parsed as a JSONObject, in a
 * RemoteLiveMatch; a body that is not a JSON object makes JSONObject throw.
 */
package de.pridaren.werkself.mobile.android.api.remote

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteLiveMatch
import de.pridaren.werkself.mobile.android.language.Language
import org.json.JSONObject

class LiveMatchRequest(baseUrl: String, language: Language) : Bayer04ApiRequest<RemoteLiveMatch>(baseUrl, language) {
    override val path = "/live_ticker/game_state"

    override suspend fun parse(rawResult: String): RemoteLiveMatch {
        return RemoteLiveMatch(JSONObject(rawResult))
    }
}
