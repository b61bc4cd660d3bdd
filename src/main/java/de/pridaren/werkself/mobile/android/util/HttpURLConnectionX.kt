package de.pridaren.werkself.mobile.android.util

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

const val REQUEST_PROPERTY_AUTHORIZATION = "Authorization"

/**
 * Sets the request property [REQUEST_PROPERTY_AUTHORIZATION] to the provided [realm] and [token].
 */
fun HttpURLConnection.setAuthorization(realm: String, token: String) {
    // The header value is the realm, one space, then the token, e.g. "Bearer abc123". Calling this
    // again replaces any earlier Authorization value.
    setRequestProperty(REQUEST_PROPERTY_AUTHORIZATION, "$realm $token")
}

/**
 * When this is a [HttpsURLConnection] this configures Basic Authentication using [client] and [secret].
 *
 * @return Unit when the authentication was configured, null otherwise.
 */
fun URLConnection.basicAuthentication(client: String, secret: String): Unit? =
    (this as? HttpsURLConnection)?.basicAuthentication(client, secret)

/**
 * Configures Basic Authentication using [client] and [secret].
 */
fun HttpsURLConnection.basicAuthentication(client: String, secret: String) {
    // The client and secret are joined by a colon before encoding. NO_WRAP keeps the Base64 output
    // on one line, since a line break would corrupt the header.
    val basicAuthentication = "$client:$secret".encodeToByteArray()
        .let { Base64.encodeToString(it, Base64.NO_WRAP) }

    this.setAuthorization("Basic", basicAuthentication)
}
