/*
 * Holds a base64 payload with its MIME type and optional cache key, and strips a data URI prefix.
 */
package de.pridaren.werkself.mobile.android.passbook

private const val BASE_64_PKPASS_URL_PREFIX = "data:application/octet-stream;base64,"

fun String.stripBase64DataUriPrefix(): String {
    return removePrefix(BASE_64_PKPASS_URL_PREFIX)
}

class Base64EncodedData(
    val key: String?,
    val mimeType: String,
    val base64encodedData: String
)
