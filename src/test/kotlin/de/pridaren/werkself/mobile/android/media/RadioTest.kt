package de.pridaren.werkself.mobile.android.media

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.webkit.WebView
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.finishOnboardingSteps
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.run.RecordingWebView
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import de.pridaren.werkself.mobile.android.ui.MainActivity
import de.pridaren.werkself.mobile.android.webext.JsNativeBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/** The radio as the web app plays it: through the bridge of the main shell's page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RadioTest {
    /**
     * Installed in Routing while the test instance is built, before the activity on the next lines
     * is created.
     */
    private val server = StandInServer().start().also { Routing.install(it) }
    /**
     * Onboarding is finished, in German, before MainActivity is built below.
     */
    private val app = (RuntimeEnvironment.getApplication() as Bayer04Application).apply { finishOnboardingSteps(Language.DE) }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Lazy: the first use polls until the activity shows the R.id.webcontent view, and fails
     * through await if it never does.
     */
    private val webView by lazy { await("main shell") { controller.get().findViewById<WebView>(R.id.webcontent) } }
    /**
     * A getter, so each read lists all scripts evaluated so far, in order.
     */
    private val scripts get() = Shadow.extract<RecordingWebView>(webView).scripts
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * JSON-RPC id counter; call pre-increments it, so the first id is "1".
     */
    private var calls = 0

    @After
    fun stopServer() = server.stop()

    @Test
    fun theStreamThePageAsksForPlaysWithItsNotificationUntilStopped() {
        // Before any play request, the state reports "noplayer".
        assertEquals("noplayer", call("radioState").getString("status"))

        call("radioPlay", JSONObject().put("title", "Club radio").put("url", "https://radio.example/live.wav"))
        await("the stream request") { server.log.firstOrNull { it == "GET /live.wav 200" } }
        // Only the latest pushed status counts, so a "playing" followed by another status does not
        // end the wait.
        await("the playing state") { pushedStates().lastOrNull()?.takeIf { it == "playing" } }
        // nextStartedService takes the oldest started service intent; it must name
        // MediaPlaybackService.
        assertEquals(MediaPlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // single() fails unless exactly one notification is posted.
        val notification = notifications.single()
        assertEquals(MediaPlaybackService.NOTIFICATION_CHANNEL, notification.channelId)
        assertEquals("Club radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(app.getString(R.string.action_stop), notification.actions.single().title.toString())
        val state = call("radioState")
        assertEquals("Club radio" to "playing", state.getString("title") to state.getString("status"))

        // radioStop's own answer already reports "stopped"; the push to the page arrives
        // separately and is awaited next.
        assertEquals("stopped", call("radioStop").getString("status"))
        await("the stopped state") { pushedStates().last().takeIf { it == "stopped" } }
        // Stopping also removes the notification.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aStreamThatFailsToLoadReportsTheStoppedStateAndPlaysWhenChosenAgain() {
        call("radioPlay", JSONObject().put("title", "Club radio").put("url", "https://radio.example/gone.wav"))
        await("the stopped state") { pushedStates().lastOrNull()?.takeIf { it == "stopped" } }
        // The server log is the assertion message, so a failure shows what was requested.
        assertTrue(server.log.toString(), "GET /gone.wav 404" in server.log)
        assertEquals("stopped", call("radioState").getString("status"))

        // the same station once more, now that the server has it
        Routing.routeTo(null)
        val live = JSONObject().put("title", "Club radio").put("url", "https://radio.example/live.wav")
        // Counts the states pushed so far, so the wait below sees only those pushed after this
        // play request.
        val before = pushedStates().size
        call("radioPlay", live)
        // With no server routed, this play request also ends in "stopped".
        await("the stopped state") { pushedStates().drop(before).lastOrNull()?.takeIf { it == "stopped" } }
        Routing.routeTo(server)
        call("radioPlay", live)
        await("the playing state") { pushedStates().lastOrNull()?.takeIf { it == "playing" } }
        assertTrue(server.log.toString(), "GET /live.wav 200" in server.log)
    }

    @Test
    fun eachStateReachesThePageOnceAfterTheScreenWasAwayAndBack() {
        val station = JSONObject().put("title", "Club radio").put("url", "https://radio.example/live.wav")
        // Returns the statuses pushed during one play-and-stop cycle, dropping the ones counted at
        // its start.
        fun playAndStop(): List<String> {
            val before = pushedStates().size
            call("radioPlay", station)
            await("the playing state") { pushedStates().drop(before).lastOrNull()?.takeIf { it == "playing" } }
            call("radioStop")
            await("the stopped state") { pushedStates().drop(before).lastOrNull()?.takeIf { it == "stopped" } }
            // One more second of looper time after "stopped", so late or repeated pushes are
            // collected as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return pushedStates().drop(before)
        }
        playAndStop()
        val connected = MediaControllerCompat.getMediaController(controller.get())
        // The screen goes away and comes back: pause, stop, start, resume.
        controller.pause().stop().start().resume()
        // Compared by identity, so only a different controller instance ends the wait.
        val reconnected = await("the new connection") { MediaControllerCompat.getMediaController(controller.get()).takeIf { it !== connected } }
        // the page hears of each state the session reports, as the new connection sees them
        val reported = mutableListOf<Int>()
        // A null state is recorded as -1, so it still counts as one report.
        reconnected.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) { reported += state?.state ?: -1 }
        })
        val pushed = playAndStop()
        // Counts only: if a state reached the page twice, pushed would outnumber reported.
        assertEquals(reported.size, pushed.size)
    }

    /** The page calls the bridge and waits for its answer's result. */
    private fun call(method: String, params: JSONObject? = null): JSONObject {
        val id = "${++calls}"
        // The object registered on the WebView under the page's bridge name; the cast fails if it
        // is of another type.
        val bridge = shadowOf(webView).getJavascriptInterface("werkselfNativeBridgeAndroid") as JsNativeBridge
        // With params null, JSONObject.put removes the key, so the request carries no params
        // field.
        bridge.request(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString())
        // Parses each recorded response by stripping the prefix and the closing parenthesis and
        // picks the one with this call's id, so answers to earlier calls are ignored;
        // getJSONObject then throws if the answer has no result.
        return await("the answer to $method") {
            scripts.filter { it.startsWith(RESPONSE) }.map { JSONObject(it.removePrefix(RESPONSE).removeSuffix(")")) }
                .firstOrNull { it.optString("id") == id }
        }.getJSONObject("result")
    }

    /** The statuses pushed to the page through radioStateChanged, in order. */
    private fun pushedStates() = scripts.filter { "\"radioStateChanged\"" in it }
        .map { JSONObject(it.removePrefix(REQUEST).removeSuffix(")")).getJSONObject("params").getString("status") }

    /**
     * Up to 150 rounds, each moving the main looper 100 ms on, checking find and sleeping 20 ms of
     * real time for background threads: about 15 s of looper time before it fails with the page's
     * scripts and the server log.
     */
    private fun <T : Any> await(what: String, find: () -> T?): T {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            find()?.let { return it }
            Thread.sleep(20)
        }
        error("no $what; the page was told $scripts, the server answered ${server.log}")
    }

    private companion object {
        /**
         * A recorded answer is this prefix, its JSON, then ")".
         */
        const val RESPONSE = "werkselfWebBridge.response("
        /**
         * The app's pushes to the page carry this prefix, stripped in pushedStates.
         */
        const val REQUEST = "werkselfWebBridge.request("
    }
}
