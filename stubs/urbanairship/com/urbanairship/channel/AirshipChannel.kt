// Stand-in for the push SDK's AirshipChannel: a small working replacement, written from the app's
// calls. Tags and attributes are kept on the device; edits apply only while the
// TAGS_AND_ATTRIBUTES feature is enabled.
package com.urbanairship.channel

import android.content.SharedPreferences
import com.urbanairship.PrivacyManager
import org.json.JSONObject

/**
 * Here the id is made on the device and never null; the SDK's stays null until the cloud assigns
 * one.
 */
class AirshipChannel internal constructor(
    private val store: SharedPreferences,
    private val privacyManager: PrivacyManager,
) {
    /** This device's channel id, made once and kept. */
    val id: String
        get() = store.getString(KEY_ID, null) ?: java.util.UUID.randomUUID().toString().also { store.edit().putString(KEY_ID, it).apply() }

    val tags: Set<String>
        get() = store.getStringSet(KEY_TAGS, null)?.toSet() ?: emptySet()

    val attributes: Map<String, String>
        get() = readStringMap(store, KEY_ATTRIBUTES)

    fun editTags() = TagEditor { edits ->
        if (privacyManager.isEnabled(PrivacyManager.Feature.TAGS_AND_ATTRIBUTES)) {
            val result = tags.toMutableSet()
            edits.forEach { (add, names) -> if (add) result.addAll(names) else result.removeAll(names) }
            store.edit().putStringSet(KEY_TAGS, result).apply()
        }
    }

    fun editAttributes() = AttributeEditor { changes ->
        if (privacyManager.isEnabled(PrivacyManager.Feature.TAGS_AND_ATTRIBUTES)) {
            writeStringMap(store, KEY_ATTRIBUTES, attributes + changes)
        }
    }

    private companion object {
        const val KEY_ID = "channel.id"
        const val KEY_TAGS = "channel.tags"
        const val KEY_ATTRIBUTES = "channel.attributes"
    }
}

/** A string map kept as one JSON object; a null value in [map] removes the key. */
internal fun writeStringMap(store: SharedPreferences, key: String, map: Map<String, String?>) {
    val json = JSONObject()
    map.forEach { (name, value) -> if (value != null) json.put(name, value) }
    store.edit().putString(key, json.toString()).apply()
}

internal fun readStringMap(store: SharedPreferences, key: String): Map<String, String> {
    val json = JSONObject(store.getString(key, null) ?: return emptyMap())
    return json.keys().asSequence().associateWith { json.getString(it) }
}
