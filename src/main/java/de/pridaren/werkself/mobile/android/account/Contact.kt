/*
 * Holds a customer's contact record and builds it from a JSON object. The secondary constructor
 * maps snake_case keys onto the fields and gives defaults for absent entries.
 */
package de.pridaren.werkself.mobile.android.account

import de.pridaren.werkself.mobile.android.util.nullableString
import de.pridaren.werkself.mobile.android.util.toStringList

import org.json.JSONObject

data class Contact(
    val age: Int?,
    val customerGroup: Set<String>,
    val customerNo: String?,
    val memberSince: String?,
    val homeCity: String?,
    val homePostalCode: String?,
    val homeStreet: String?,
    val sex: String?,
    val title: String?,
    val acceptsBayer04Infos: Boolean,
) {
    /**
     * Age is kept only when the JSON value is already an Int, so "age": "14" yields null. A
     * missing or non-array customer_group becomes an empty set, and duplicate groups collapse. A
     * missing accepts_bayer04_infos counts as false.
     */
    constructor(jsonObject: JSONObject) : this(
        age = jsonObject.opt("age") as? Int,
        customerGroup = jsonObject.optJSONArray("customer_group")?.toStringList()?.toSet()
            ?: emptySet(),
        customerNo = jsonObject.nullableString("customer_no"),
        memberSince = jsonObject.nullableString("member_since"),
        homeCity = jsonObject.nullableString("home_city"),
        homePostalCode = jsonObject.nullableString("home_postal_code"),
        homeStreet = jsonObject.nullableString("home_street"),
        sex = jsonObject.nullableString("sex"),
        title = jsonObject.nullableString("title"),
        acceptsBayer04Infos = jsonObject.optBoolean("accepts_bayer04_infos", false),
    )
}
