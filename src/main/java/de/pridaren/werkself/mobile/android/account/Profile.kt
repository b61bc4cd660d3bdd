/*
 * Holds the signed-in user's profile with its nested Contact.
 */
package de.pridaren.werkself.mobile.android.account

import de.pridaren.werkself.mobile.android.util.nullableString

import org.json.JSONException
import org.json.JSONObject

data class Profile(
    val contactId: String,
    val email: String,
    val firstName: String?,
    val lastName: String?,
    val contact: Contact,
) {
    // An unknown age counts as old enough.
    fun isOldEnough() = contact.age?.let { it >= 14 } ?: true
    
    /**
     * contact_id, email and the contact object are required, and any of them missing throws
     * JSONException. The names are optional.
     */
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this(
        contactId = jsonObject.getString("contact_id"),
        email = jsonObject.getString("email"),
        firstName = jsonObject.nullableString("first_name"),
        lastName = jsonObject.nullableString("last_name"),
        contact = jsonObject.getJSONObject("contact").run(::Contact),
    )
}
