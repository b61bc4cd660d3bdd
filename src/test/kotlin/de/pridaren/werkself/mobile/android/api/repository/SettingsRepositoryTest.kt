/*
 * Checks that SettingsRepository fetches settings from its base URL and follows the apiUrl in the
 * answer to a second base. It also checks that a second repository made right after reads the
 * stored result without asking again. A local HttpServer answers every path with the same JSON. It
 * records each request's path and query together with its Accept-Language header.
 */
package de.pridaren.werkself.mobile.android.api.repository

import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, which base() reads back from the running server.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            requests += "${exchange.requestURI} ${exchange.requestHeaders.getFirst("Accept-Language")}"
            // each API names the second one as the API to use
            val body = """{"apiUrl":"${base("/v2")}","referencedTeamId":"t1","currentSeasonId":"s1"}""".toByteArray()
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun base(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stop() = server.stop(0)

    @Test
    fun settingsFollowTheApiUrlRedirectAndAreCached() = runBlocking {
        val app = (RuntimeEnvironment.getApplication() as Bayer04Application)
        val repository = SettingsRepository(app, base("/v1"), app.languageManager)

        val settings = repository.fetchSettings()!!.value
        assertEquals(base("/v2"), settings.apiURL)
        assertEquals("t1", settings.referencedTeamID)
        // The expected header is the app's current language as a tag, so the check holds for
        // whatever language is set.
        val language = app.languageManager.currentLanguage.locale.toLanguageTag()
        assertEquals(
            listOf("/v1/metadata/settings?exclude=routes $language", "/v2/metadata/settings?exclude=routes $language"),
            requests,
        )

        // within two hours a new repository reads the stored settings instead of asking again
        assertEquals(settings, SettingsRepository(app, base("/v1"), app.languageManager).fetchSettings()!!.value)
        // Still two requests, so the second repository made none of its own.
        assertEquals(2, requests.size)
    }
}
