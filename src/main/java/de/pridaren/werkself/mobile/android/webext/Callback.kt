/*
 * Error replies over a Callback: every respondError overload ends in the first one, which sends an
 * ErrorResult built by JsonRpc.composeErrorObject when an id is present. The error data is a JSON
 * object with type and statusCode fields, built by errorData.
 */
package de.pridaren.werkself.mobile.android.webext

import android.util.Log
import de.pridaren.werkself.mobile.android.appframe.HttpException
import de.pridaren.werkself.mobile.android.util.TAG
import org.json.JSONObject

const val ERROR_DATA_STATUS_CODE = "statusCode"
const val ERROR_DATA_TYPE = "type"

fun Callback.respondError(
    id: String?,
    message: String,
    data: Any?,
    code: Int = 0,
) {
  // With no id the error cannot be routed back, so it is only logged.
  if (id != null) {
    this(ErrorResult(JsonRpc.composeErrorObject(code, message, data)), id)
  } else {
    Log.i(TAG, message)
  }
}

fun Callback.respondError(
    id: String?,
    httpException: HttpException,
) {
  // The HTTP status goes into the data with type UNKNOWN; a 404 gives {type: "unknown",
  // statusCode: 404}.
  respondError(
    id,
    httpException.message ?: "http error",
    errorData(ErrorDataType.UNKNOWN, httpException.statusCode),
  )
}

/**
 * The result is the HttpException itself in that branch and Unit otherwise.
 */
fun Callback.respondError(
    id: String?,
    throwable: Throwable,
): Any =
  when (throwable) {
    is HttpException -> throwable.also { respondError(id, it) }
    else ->
        respondError(
            id,
            message = throwable.message ?: "error",
            type = ErrorDataType.UNKNOWN,
        )
  }

fun Callback.respondError(
    id: String?,
    message: String,
    type: ErrorDataType = ErrorDataType.UNKNOWN,
    statusCode: Int = 0,
    code: Int = 0,
) {
  respondError(id, message, errorData(type, statusCode), code)
}

/**
 * With the defaults this yields {type: "unknown", statusCode: 0}.
 */
fun errorData(
    type: ErrorDataType = ErrorDataType.UNKNOWN,
    statusCode: Int = 0,
): JSONObject =
    JSONObject().apply {
      put(ERROR_DATA_TYPE, type.value)
      put(ERROR_DATA_STATUS_CODE, statusCode)
    }
