/*
 * Fetches settings metadata with the query exclude=routes and wraps the body, parsed as a
 * JSONObject, in a RemoteSettings; a body that is not a JSON object makes JSONObject throw.
 */
package de.pridaren.werkself.mobile.android.api.remote

import de.pridaren.werkself.mobile.android.api.remote.model.RemoteSettings
import de.pridaren.werkself.mobile.android.language.Language
import org.json.JSONObject

class SettingsRequest(baseUrl: String, language: Language) : Bayer04ApiRequest<RemoteSettings>(baseUrl, language) {
    override val path = "/metadata/settings?exclude=routes"

    override suspend fun parse(rawResult: String): RemoteSettings {
        return RemoteSettings(JSONObject(rawResult))
    }
}
