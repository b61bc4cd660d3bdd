package de.pridaren.werkself.mobile.android.standin

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/**
 * The sign-in rules the jobs rest on: a code is good once, a refresh token yields a new pair once,
 * and unknown codes and tokens are refused. Plain JUnit; java.net.http bypasses the URL routing.
 */
class StandInServerTest {
    private val server = StandInServer().start()
    private val http = HttpClient.newHttpClient()
    private val client = "Basic " + Base64.getEncoder().encodeToString("app:secret".toByteArray())

    @After
    fun stop() = server.stop()

    private fun send(path: String, form: String? = null, authorization: String? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$path"))
        authorization?.let { builder.header("Authorization", it) }
        if (form != null) {
            builder.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun field(json: String, name: String): String =
        Regex("\"$name\":\"([^\"]*)\"").find(json)!!.groupValues[1]

    @Test
    fun codeIsGoodOnceAndRefreshTokenYieldsNewTokens() {
        val page = send("/authorize?response_type=code&redirect_uri=http%3A%2F%2Flocalhost&state=s1").body()
        val code = Regex("code=([^&\"]+)&amp;state=s1").find(page)!!.groupValues[1]
        val grant = "grant_type=authorization_code&code=$code&redirect_uri=http%3A%2F%2Flocalhost"

        val first = send("/token/", grant, client)
        assertEquals(200, first.statusCode())
        assertEquals(400, send("/token/", grant, client).statusCode())

        val access = field(first.body(), "access_token")
        assertEquals(200, send("/apf/api/v1/profile/?scope=B04App", authorization = "Bearer $access").statusCode())
        assertEquals(401, send("/apf/api/v1/profile/?scope=B04App", authorization = "Bearer unknown").statusCode())

        val refresh = "grant_type=refresh_token&refresh_token=${field(first.body(), "refresh_token")}"
        val renewed = send("/token/", refresh, client)
        assertEquals(200, renewed.statusCode())
        assertNotEquals(access, field(renewed.body(), "access_token"))
        assertEquals(400, send("/token/", refresh, client).statusCode())
        assertEquals(401, send("/token/", grant, authorization = null).statusCode())
    }
}
