package de.pridaren.werkself.mobile.android.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * NULL-safe "force put" into JSONObject.
 */
fun JSONObject.force(key: String, value: Any?) =
    put(key, value ?: JSONObject.NULL)

/**
 * Converts a List of JSONObject into a single JSONArray.
 *
 * @receiver List<JSONObject> - The List of JSONObject to convert to a JSONArray.
 * @return JSONArray - The resulting JSONArray.
 */
fun List<JSONObject>.toJSONArray(): JSONArray {
    var jsonArray = JSONArray()

    for (element in this) {
        // The reassignment has no effect, because put returns the same array.
        jsonArray = jsonArray.put(element)
    }

    return jsonArray
}

/**
 * Extension function that retrieves a nullable String value from this JSONObject.
 *
 * @param key The key of the String value to retrieve.
 * @return The value as a nullable String.
 */
fun JSONObject.nullableString(key: String) =
    opt(key) as? String

/**
 * Extension function that checks if this JSONObject contains a String value for the given key, and
 * applies the given operation to that value.
 *
 * @param key The key of the String value to check.
 * @param operation The operation to apply to the String value if it exists.
 */
fun JSONObject.withString(key: String, operation: (String?) -> Unit) {
    // A key holding JSON null still counts as present, so the operation runs with null.
    val hasValue = has(key)

    if (hasValue) {
        operation(nullableString(key))
    }
}
