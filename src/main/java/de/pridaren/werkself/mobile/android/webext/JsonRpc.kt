/*
 * Builds JSON-RPC 2.0 messages for the native bridge. Notifications carry a method and params,
 * requests add an id, and responses carry either a result or an error object. Requests,
 * notifications and error responses are built as JSONObjects, while buildResponse writes a String
 * directly so that a result already in JSON text can be spliced in.
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

object JsonRpc {
  private const val JSON_RPC_VERSION = "2.0"

  private const val KEY_JSON_RPC = "jsonrpc"
  const val KEY_METHOD = "method"
  const val KEY_PARAMS = "params"

  const val KEY_ID = "id"
  const val KEY_ERROR = "error"
  private const val KEY_ERROR_CODE = "code"
  private const val KEY_ERROR_MESSAGE = "message"
  private const val KEY_ERROR_DATA = "data"

  const val KEY_RESULT = "result"

  fun buildRequest(method: String, id: String, params: JSONObject?): JSONObject {
    // A request is a notification with an id added.
    return buildNotification(method, params).apply {
      put(KEY_ID, id)
    }
  }

  fun buildNotification(method: String, params: JSONObject?): JSONObject {
    return JSONObject().apply {
      put(KEY_JSON_RPC, JSON_RPC_VERSION)
      put(KEY_METHOD, method)
      // Android's org.json removes a key when its value is null, so null params leaves "params"
      // out of the message.
      put(KEY_PARAMS, params)
    }
  }

  fun buildResponse(id: String, result: Any?): String {
    return buildString {
      append("{")
      append("\"$KEY_JSON_RPC\":\"$JSON_RPC_VERSION\",")
      append("\"$KEY_ID\":\"$id\"")
      // The result is inserted through its toString, so that text must already be valid JSON. For
      // example, an ObjectResult gives {"jsonrpc":"2.0","id":"7","result":{...}}, while a null
      // result drops the "result" key.
      result?.also {
        append(",")
        append("\"$KEY_RESULT\":$it")
      }
      append("}")
    }
  }

  fun composeErrorObject(code: Int, message: String, data: Any?): JSONObject {
    return JSONObject().apply {
      put(KEY_ERROR_CODE, code)
      put(KEY_ERROR_MESSAGE, message)
      // Null data leaves "data" out of the error object.
      data?.also {
        put(KEY_ERROR_DATA, it)
      }
    }
  }

  fun buildErrorResponse(error: JSONObject?, id: String): JSONObject {
    return JSONObject().apply {
      put(KEY_JSON_RPC, JSON_RPC_VERSION)
      // A null error likewise omits the "error" key.
      put(KEY_ERROR, error)
      put(KEY_ID, id)
    }
  }

  fun buildErrorResponse(code: Int, message: String, data: Any?, id: String): JSONObject {
    return buildErrorResponse(composeErrorObject(code, message, data), id)
  }
}
