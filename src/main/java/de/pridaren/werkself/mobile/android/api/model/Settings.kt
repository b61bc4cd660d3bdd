/*
 * Serializable configuration value with a required API URL; the team and season IDs and both image
 * URIs are optional, default to null, and the URIs are encoded with URISerializer.
 */
package de.pridaren.werkself.mobile.android.api.model

import de.pridaren.werkself.mobile.android.util.URISerializer
import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val apiURL: String,
    val referencedTeamID: String? = null,
    val currentSeasonID: String? = null,
    val currentSeasonBundesligaID: String? = null,
    @Serializable(with = URISerializer::class) val primaryImageURI: URI? = null,
    @Serializable(with = URISerializer::class) val secondaryImageURI: URI? = null,
)
