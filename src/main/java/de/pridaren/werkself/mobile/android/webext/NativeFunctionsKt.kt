package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

/**
 * Answers one call of the web app: the result (or an [ErrorResult]) and the id of the call it
 * answers; a null or blank id means the call was a notification and the answer is dropped.
 */
typealias Callback = (result: Result?, id: String?) -> Unit

/**
 * A function the web app can call: its params, the id of the call, and the callback that answers
 * it.
 */
typealias FunctionSignature = (params: JSONObject?, id: String?, callback: Callback) -> Unit
