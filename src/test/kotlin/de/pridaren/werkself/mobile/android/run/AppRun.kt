package de.pridaren.werkself.mobile.android.run

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import de.pridaren.werkself.mobile.android.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The start: the app as a device runs it, hosted by Robolectric. `./run [SCRIPT]` runs this with the
 * commands of SCRIPT (one a line, `#` starts a comment) and prints what the app shows, each line
 * starting with a word (screen:, js:, start:, notify:, http:). Named so that the test command does
 * not pick it up. Hosts are never printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    private val output = File(System.getProperty("run.out", "target/run.out"))
    private val app = (RuntimeEnvironment.getApplication() as Application)
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val loaded = mutableMapOf<WebView, String?>()
    private val scriptsSeen = mutableMapOf<WebView, Int>()
    private var notificationsSeen = 0
    private val server = StandInServer()

    private val current get() = activities.last().get()

    @Test
    fun run() {
        output.writeText("")
        server.start()
        server.listener = { print("http: $it") }
        Routing.install(server)
        try {
            start(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            settle()
            File(System.getProperty("run.script")).readLines().forEach { line ->
                val command = line.substringBefore('#').trim()
                if (command.isNotEmpty()) {
                    runCatching { execute(command.substringBefore(' '), command.substringAfter(' ', "").trim()) }
                        .onFailure { print("error: $command: $it") }
                    settle()
                }
            }
        } finally {
            server.stop()
        }
    }

    private fun execute(name: String, argument: String) {
        when (name) {
            "screen" -> screen()
            "tap" -> {
                val id = app.resources.getIdentifier(argument, "id", app.packageName)
                val view = visibleViews().firstOrNull { it.id == id && id != 0 } ?: error("no view $argument")
                view.performClick()
            }
            "page" -> navigate(webView() ?: error("no page"), argument)
            "bridge" -> {
                val bridge = shadowOf(webView() ?: error("no page")).getJavascriptInterface("werkselfNativeBridgeAndroid")
                    ?: error("no bridge on this page")
                bridge.javaClass.getMethod("request", String::class.java).invoke(bridge, argument)
            }
            "link" -> {
                val main = activities.first { it.get() is MainActivity }
                @Suppress("UNCHECKED_CAST")
                (main as ActivityController<Activity>).newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
            }
            "back" -> (current as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "wait" -> repeat((argument.toDouble() * 10).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            "shot" -> shot(File(argument))
            else -> error("unknown command")
        }
    }

    /** Lets the app work until it is quiet: main looper tasks, background threads, page loads. */
    private fun settle() {
        var quietRounds = 0
        while (quietRounds < 5) {
            shadowOf(Looper.getMainLooper()).idle()
            val changed = completeLoads() or followActivities() or report()
            if (changed) quietRounds = 0 else quietRounds++
            Thread.sleep(40)
        }
    }

    private fun start(activityClass: Class<out Activity>, intent: Intent) {
        activities += Robolectric.buildActivity(activityClass, intent).setup()
    }

    /** Starts the app's activities it asked for, and returns to the one below a finished one. */
    private fun followActivities(): Boolean {
        var changed = false
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedActivity ?: break
            changed = true
            print("start: ${describe(started)}")
            val component = started.component
            if (component != null && component.packageName == app.packageName) {
                @Suppress("UNCHECKED_CAST")
                start(Class.forName(component.className) as Class<out Activity>, started)
            }
        }
        if (activities.size > 1 && current.isFinishing) {
            val finished = activities.removeAt(activities.lastIndex)
            val result = shadowOf(finished.get())
            // only an activity started for a result has one to hand back
            runCatching { shadowOf(current).receiveResult(finished.intent, result.resultCode, result.resultIntent) }
            runCatching { finished.pause().stop().destroy() }
            changed = true
        }
        return changed
    }

    /** Completes the page loads the app started, as the WebView would, fetching http(s) pages. */
    private fun completeLoads(): Boolean {
        var changed = false
        for (webView in visibleViews(hidden = true).filterIsInstance<WebView>()) {
            val url = shadowOf(webView).lastLoadedUrl
            if (url == null || loaded[webView] == url) continue
            loaded[webView] = url
            changed = true
            val client = shadowOf(webView).webViewClient ?: continue
            client.onPageStarted(webView, url, null)
            val failed = url.startsWith("http") && runCatching {
                (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
            }.exceptionOrNull() is IOException
            if (failed) {
                client.onReceivedError(webView, request(url), object : WebResourceError() {
                    override fun getErrorCode() = -2
                    override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
                })
            }
            shadowOf(webView).pushEntryToHistory(url)
            client.doUpdateVisitedHistory(webView, url, false)
            client.onPageFinished(webView, url)
        }
        return changed
    }

    private fun navigate(webView: WebView, url: String) {
        val client = shadowOf(webView).webViewClient
        if (client == null || !client.shouldOverrideUrlLoading(webView, request(url))) webView.loadUrl(url)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Prints the scripts evaluated in the pages and the notifications posted since last time. */
    private fun report(): Boolean {
        var changed = false
        for (webView in visibleViews(hidden = true).filterIsInstance<WebView>()) {
            val scripts = Shadow.extract<RecordingWebView>(webView).scripts
            scripts.drop(scriptsSeen[webView] ?: 0).forEach { print("js: $it"); changed = true }
            scriptsSeen[webView] = scripts.size
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.drop(notificationsSeen).forEach { notification ->
            val extras = notification.extras
            print("notify: [${notification.channelId}] ${extras.getCharSequence("android.title") ?: ""} ${extras.getCharSequence("android.text") ?: ""}".trimEnd())
            changed = true
        }
        notificationsSeen = notifications.size
        return changed
    }

    private fun screen() {
        val fragments = (current as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.joinToString(", ") { it.javaClass.simpleName }
        print("screen: ${current.javaClass.simpleName}${fragments?.takeIf { it.isNotEmpty() }?.let { " / $it" } ?: ""}")
        for (view in visibleViews()) {
            val id = if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val label = id?.let { "[$it] " } ?: ""
            when {
                // the app's own pages are shown; web addresses are built from hidden strings
                view is WebView -> print("screen:   ${label}page ${(view.url ?: shadowOf(view).lastLoadedUrl)?.takeIf { it.startsWith("file:") } ?: "…"}")
                view is TextView && !view.text.isNullOrBlank() -> print("screen:   $label${view.text.toString().replace('\n', ' ')}")
            }
        }
    }

    private fun shot(file: File) {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print("shot: ${file.path}")
    }

    /** The views on screen; with [hidden], also those made invisible while they load. */
    private fun visibleViews(hidden: Boolean = false): List<View> {
        val views = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility == View.GONE || (!hidden && view.visibility != View.VISIBLE)) return
            views += view
            if (view is ViewGroup && view !is WebView) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(current.window.decorView)
        return views
    }

    private fun webView() = visibleViews(hidden = true).filterIsInstance<WebView>().lastOrNull()

    private fun describe(intent: Intent) = listOfNotNull(
        intent.action, intent.data?.toString(), intent.component?.className?.substringAfterLast('.'),
    ).joinToString(" ")

    /** Writes a line of output, with every host name and every string that looks encoded left out. */
    private fun print(line: String) {
        val masked = line.replace(HOST, "…").replace(QUOTED) { quoted ->
            if (quoted.groupValues[1].all { it.isLetterOrDigit() || it in READABLE }) quoted.value else "\"…\""
        }
        println(masked)
        output.appendText(masked + "\n")
    }

    private companion object {
        val QUOTED = Regex("\"([^\"]*)\"")
        const val READABLE = " _.,:;/?#&=+%@!()'[]{}<>-\\\\"
        val HOST = Regex("""\b(?:[A-Za-z0-9-]+\.)+(?!(?:png|jpe?g|gif|webp|html?|mp[34]|wav|json|ics|txt)\b)[A-Za-z]{2,}\b""")
    }
}
