/*
 * Result carrying a JSON array; toString prints the held value.
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONArray

class ArrayResult(value: JSONArray) : Result(value) {
  override fun toString(): String {
    return "$value"
  }
}
