/*
 * Parses a consent snapshot from a JSONObject, treating missing flags as false and reducing the
 * services object to a map from each service key to its accepted flag.
 */
package de.pridaren.werkself.mobile.android.consent

import org.json.JSONObject

data class ConsentStatus(
        val initialized: Boolean,
        private val userInteraction: Boolean,
        val acceptedServices: Map<String, Boolean>) {
    constructor(jsonObject: JSONObject) : this(
            initialized = jsonObject.optBoolean("initialized", false),
            userInteraction = jsonObject.optBoolean("userInteraction", false),
            acceptedServices = jsonObject.optJSONObject("services").let { services ->
                if (services == null) {
                    emptyMap()
                } else {
                    // Keys whose value is not a JSON object are dropped by mapNotNull; a service
                    // without an accepted entry maps to false.
                    services.keys().asSequence()
                            .mapNotNull { it ->
                                services.optJSONObject(it)?.let { service -> it to service.optBoolean("accepted") }
                            }
                            .toMap()
                }
            }
    )
}
