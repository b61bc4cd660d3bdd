/*
 * Fetches the user's profile with the stored access token and parses the reply into a Profile. No
 * request method is set, so HttpURLConnection uses its default, GET. Missing tokens and 401 or 403
 * replies raise AccessTokenException, and other non-200 codes raise HttpException.
 */
package de.pridaren.werkself.mobile.android.account

import de.pridaren.werkself.mobile.android.appframe.HttpException
import de.pridaren.werkself.mobile.android.util.setAuthorization

import java.io.IOException
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.MalformedURLException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared API prefix; IdTokenRequest builds its endpoint from it too.
 */
const val APF_API_PATH = "/apf/api/v1"

class ProfileRequest(
    private val accessTokenRepository: AccessTokenRepository,
    baseUrl: String,
) {

    /**
     * The scope query is fixed, so every instance asks for the same profile scope.
     */
    private val url = baseUrl + APF_API_PATH + "/profile/?scope=B04App"

    @Throws(HttpException::class, IOException::class, JSONException::class)
    operator fun invoke(): Profile {
        val accessToken = accessTokenRepository.accessToken
        if (accessToken.isNullOrBlank()) {
            throw AccessTokenException("No access token available")
        }
        val connection =
            URL(url).openConnection() as? HttpURLConnection ?: throw MalformedURLException()
        connection.setAuthorization("Bearer", accessToken)
        // Only 200 counts as success here, unlike IdTokenRequest, which also accepts 201.
        return when (connection.responseCode) {
            HTTP_OK -> {
                // Bad JSON or missing required profile fields surface as JSONException to the
                // caller.
                connection.inputStream.reader(Charsets.UTF_8).use { reader ->
                    Profile(JSONObject(reader.readText()))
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
