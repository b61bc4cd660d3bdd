/*
 * Wraps the settings JSON object and exposes its string entries, some through delegates and some
 * through explicit key lookups.
 */
package de.pridaren.werkself.mobile.android.api.remote.model

import de.pridaren.werkself.mobile.android.util.nullableString
import org.json.JSONObject

class RemoteSettings(val jsonData: JSONObject) {
    val apiUrl by jsonData.nullableString

    val referencedTeamId by jsonData.nullableString
    val currentSeasonId by jsonData.nullableString
    /**
     * Each of these getters looks up its key again on every access instead of going through a
     * delegate.
     */
    val currentSeasonBundesligaId get() = jsonData.nullableString("currentSeasonBundesligaId")
    val primaryImageUri get() = jsonData.nullableString("primaryImageUri")
    val secondaryImageUri get() = jsonData.nullableString("secondaryImageUri")

}
