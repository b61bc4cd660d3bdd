/*
 * Common base for results sent back over the bridge, plus wrap extensions that build results from
 * org.json values.
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.wrap(): ObjectResult = ObjectResult(this)
fun JSONArray.wrap(): ArrayResult = ArrayResult(this)

sealed class Result(open val value: Any?)
