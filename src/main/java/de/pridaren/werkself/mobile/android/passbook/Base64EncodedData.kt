package de.pridaren.werkself.mobile.android.passbook

/**
 * key is the image cache key; when it is null the fetcher returns null from key().
 */
class Base64EncodedData(
    val key: String?,
    val mimeType: String,
    val base64encodedData: String
)
