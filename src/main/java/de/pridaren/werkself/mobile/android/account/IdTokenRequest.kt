/*
 * Sends the stored access token to the idtoken endpoint and returns the reply as raw JSON.
 * Invoking it first checks for a token, then opens a connection with Bearer authorization and
 * POST. It maps the status code to either the parsed body or an exception. Token rejections stay
 * apart from other HTTP failures.
 */
package de.pridaren.werkself.mobile.android.account

import de.pridaren.werkself.mobile.android.appframe.HttpException
import de.pridaren.werkself.mobile.android.util.setAuthorization

import java.io.IOException
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_CREATED
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.MalformedURLException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class IdTokenRequest(
    private val accessTokenRepository: AccessTokenRepository,
    baseUrl: String,
) {

    /**
     * baseUrl is concatenated as is, so a trailing slash on it produces a double slash before the
     * API path.
     */
    private val url = baseUrl + APF_API_PATH + "/idtoken/"

    @Throws(HttpException::class, IOException::class, JSONException::class)
    operator fun invoke(): JSONObject {
        val accessToken = accessTokenRepository.accessToken
        // Fails before any network access, so callers can react to a missing login without a
        // request.
        if (accessToken.isNullOrBlank()) {
            throw AccessTokenException("No access token available")
        }
        // The cast fails for non-HTTP URL schemes, which is reported as a malformed URL.
        val connection =
            URL(url).openConnection() as? HttpURLConnection ?: throw MalformedURLException()
        connection.setAuthorization("Bearer", accessToken)
        connection.requestMethod = "POST"
        // Reading responseCode sends the request, so the method and header must be set before this
        // line.
        return when (connection.responseCode) {
            // Both 200 and 201 count as success.
            HTTP_OK, HTTP_CREATED -> {
                connection.inputStream.reader(Charsets.UTF_8).use { reader ->
                    JSONObject(reader.readText())
                }
            }
            HTTP_UNAUTHORIZED, HTTP_FORBIDDEN -> {
                throw AccessTokenException("Token rejected", connection.responseCode)
            }
            else -> {
                throw HttpException(connection.responseCode)
            }
        }
    }
}
