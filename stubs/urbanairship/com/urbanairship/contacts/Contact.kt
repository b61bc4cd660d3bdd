// Stand-in for the push SDK's Contact: a small working replacement, written from the app's calls.
// The identified user and the contact's attributes are kept on the device; they change only while
// the CONTACTS feature is enabled. Identifying another user or resetting starts a new contact
// without attributes.
package com.urbanairship.contacts

import android.content.SharedPreferences
import com.urbanairship.PrivacyManager
import com.urbanairship.channel.AttributeEditor
import com.urbanairship.channel.readStringMap
import com.urbanairship.channel.writeStringMap

class Contact internal constructor(
    private val store: SharedPreferences,
    private val privacyManager: PrivacyManager,
) {
    private val enabled get() = privacyManager.isEnabled(PrivacyManager.Feature.CONTACTS)

    fun identify(externalId: String) {
        if (enabled && store.getString(KEY_USER, null) != externalId) {
            store.edit().putString(KEY_USER, externalId).remove(KEY_ATTRIBUTES).apply()
        }
    }

    fun reset() {
        if (enabled) store.edit().remove(KEY_USER).remove(KEY_ATTRIBUTES).apply()
    }

    fun editAttributes() = AttributeEditor { changes ->
        if (enabled) writeStringMap(store, KEY_ATTRIBUTES, readStringMap(store, KEY_ATTRIBUTES) + changes)
    }

    private companion object {
        const val KEY_USER = "contact.user"
        const val KEY_ATTRIBUTES = "contact.attributes"
    }
}
