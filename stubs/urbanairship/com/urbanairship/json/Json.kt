// Stand-in for the push SDK's JsonMap, JsonValue, JsonException and jsonMapOf: a small working
// replacement, written from the app's calls. A JsonMap is a JSON object; toString gives its text.
package com.urbanairship.json

import org.json.JSONObject

class JsonMap internal constructor(private val json: JSONObject) {

    fun get(key: String): JsonValue? = if (json.has(key)) JsonValue(json.opt(key)) else null

    override fun toString(): String = json.toString()
}

class JsonValue internal constructor(private val value: Any?) {

    /** The value when it is a string, else "". */
    fun optString(): String = value as? String ?: ""
}

class JsonException(message: String) : Exception(message)

fun jsonMapOf(vararg fields: Pair<String, *>): JsonMap =
    JsonMap(JSONObject().apply { fields.forEach { (key, value) -> put(key, JSONObject.wrap(value)) } })
