package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

class ObjectResult(value: JSONObject): Result(value) {
  override fun toString(): String {
    // The cast holds because the constructor only accepts a JSONObject.
    return (value as JSONObject).toString()
  }
}
