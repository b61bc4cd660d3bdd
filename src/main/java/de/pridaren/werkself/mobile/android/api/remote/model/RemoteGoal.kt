/*
 * Holds one goal from the goals endpoint; parseList decodes a JSON array of these, and an absent
 * overtime falls back to null.
 */
package de.pridaren.werkself.mobile.android.api.remote.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class RemoteGoal(
        val player: String,
        val minute: Int,
        val overtime: Int? = null,
        val b04: Boolean,
        val ownGoal: Boolean
) {
    companion object {
        /**
         * The default Json rejects keys not declared here, so an extra field makes decoding throw.
         */
        fun parseList(json: String): List<RemoteGoal> = Json.decodeFromString(json)
    }
}
