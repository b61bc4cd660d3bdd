/*
 * Wraps each tickets entry in a UserTicket and keeps cards as raw JSON.
 */
package de.pridaren.werkself.mobile.android.api.model

import org.json.JSONArray
import org.json.JSONObject

class UserTickets(json: JSONObject) {
  val cards: JSONArray? = json.optJSONArray("cards")
  /**
   * A missing tickets array yields an empty list.
   */
  val tickets = json.optJSONArray("tickets")?.let { array ->
    List(array.length()) { UserTicket(array.getJSONObject(it)) }
  } ?: emptyList()
}
