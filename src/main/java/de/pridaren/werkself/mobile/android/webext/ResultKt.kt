package de.pridaren.werkself.mobile.android.webext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps without copying the object.
 */
fun JSONObject.wrap(): ObjectResult = ObjectResult(this)
fun JSONArray.wrap(): ArrayResult = ArrayResult(this)
