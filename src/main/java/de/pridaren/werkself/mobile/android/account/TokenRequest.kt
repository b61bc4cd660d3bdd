/*
 * Exchanges form parameters for tokens over HTTPS. invoke builds the token URL, sets basic-auth
 * credentials, posts the subclass's parameters form-encoded, then either turns a non-200 status
 * into an exception or parses the JSON reply into a TokenTriple. Subclasses only supply the login
 * URL and the parameter pairs.
 */
package de.pridaren.werkself.mobile.android.account

import android.net.Uri
import android.util.Log

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.HttpException
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.util.basicAuthentication

import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Fetches tokens from the "token/" endpoint below [apfLoginUrl], authenticating the client with basic auth.
 */
abstract class TokenRequest(
    val apfLoginUrl: String,
    private vararg val parameters: Pair<String, String>
) {

    operator fun invoke(): TokenTriple {

        val tokenUrl = Uri.parse(apfLoginUrl)
            .buildUpon()
            .appendPath("token")
            .build()
            .toString()
            .let { "$it/" }

        // A plain http URL gives a non-HTTPS connection, which the safe cast turns into this
        // exception.
        val connection = URL(tokenUrl).openConnection() as? HttpsURLConnection
            ?: throw Exception("Could not open connection retrieving token")


        val id = Bayer04Application.INSTANCE.getString(R.string.app_id)
        // canter is built from the app id string, and the two values it derives below become the
        // basic-auth credentials.
        val canter = PreddleCanter(id)

        connection.basicAuthentication(
            canter.cant("11272a032751451c1743273f5d393e113d352b2a2b185f631c08133f26121a38213b0702413c4605"),
            canter.cant("7b2e032840044323571053280f2f303734052509114a52013b0d43354127071e2c2f25002e1302727a0d2a405c3a5e27163f1d1b001a311a717f26134507052f343b3c24702c3c261958413d221d03352f0131320020583e0b0a730115163c3f3c5b19173d3e1339285220426c18130f08442a320411560a20091d4b4a672321")
        )

        // The body is written only after the auth header is set, because request headers can no
        // longer change once the output stream is opened.
        connection.postXFormUrlencoded(*parameters)

        // Reading responseCode sends the request and waits for the reply.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            when (connection.responseCode) {
                // 400, 401 and 403 raise AccessTokenException without reading a body; other
                // non-200 codes log and raise HttpException with the error text.
                HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED -> throw AccessTokenException(statusCode = connection.responseCode)
                else -> {
                    // errorStream can be null for some failures, which gives an empty error body.
                    val errorResponse = connection.errorStream?.reader()?.use { it.readText() }.orEmpty()
                    Log.i(TAG, errorResponse)
                    throw HttpException(connection.responseCode, errorResponse)
                }
            }
        }

        val responseBody = connection.inputStream.reader().use { it.readText() }

        val json = JSONObject(responseBody)

        // getString throws JSONException when access_token is missing, while optString returns an
        // empty string, so refresh and jwt are never null here.
        return TokenTriple(
            json.getString("access_token"),
            json.optString("refresh_token"),
            json.optString("access_token_jwt")
        )
    }

    /**
     * Builds the body with Uri.Builder's query encoding, e.g. ("a", "b c") and ("x", "1") give
     * a=b%20c&x=1, and duplicate names are kept.
     */
    private fun HttpURLConnection.postXFormUrlencoded(vararg data: Pair<String, String>) {
        requestMethod = "POST"

        val content = Uri.Builder().run {
            data.forEach { (name, value) -> appendQueryParameter(name, value) }
            build().encodedQuery.orEmpty()
        }.encodeToByteArray()

        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        setRequestProperty("charset", Charsets.UTF_8.name())
        // The length is the byte count of the UTF-8 body, not its character count.
        setRequestProperty("Content-Length", "${content.size}")

        Log.d(AuthenticationViewModel.TAG, "Request $url")

        outputStream.use {
            it.write(content)
        }
    }

    companion object {
        val TAG = "TokenRequest"
    }
}
