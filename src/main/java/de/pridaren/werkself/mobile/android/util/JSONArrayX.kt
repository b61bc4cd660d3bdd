package de.pridaren.werkself.mobile.android.util

import org.json.JSONArray

/**
 * Converts a [JSONArray] to a standard Kotlin [List] of [String]s.
 *
 * @receiver JSONArray: the JSONArray to be converted.
 * @return List<String>: the converted List of Strings.
 */
fun JSONArray.toStringList(): List<String> = ArrayList<String>(length()).apply {
    for (i in 0 until length()) {
        // Null entries are skipped, so the list can be shorter than the array.
        optString(i, null)?.takeUnless { isNull(i) }?.let(::add)
    }
}

/**
 * Converts a collection of Strings to a JSONArray object.
 *
 * @receiver Collection<String>: the collection of strings to be converted.
 * @return JSONArray: the converted JSONArray object.
 */
fun Collection<String>.toJSONArray() = JSONArray(this)
