package de.pridaren.werkself.mobile.android.run

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.ui.MainActivity
import de.pridaren.werkself.mobile.android.widget.schedule.ScheduleWidgetProvider
import de.pridaren.werkself.mobile.android.widget.table.TableWidgetProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID

/**
 * The start: the app as a device runs it, hosted by Robolectric. `./run [SCRIPT]` runs this with the
 * commands of SCRIPT (one a line, `#` starts a comment) and prints what the app shows, each line
 * starting with a word (screen:, js:, start:, notify:, http:, widget:). Named so that the test command does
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
    private var widgetView: View? = null
    private val workRun = mutableSetOf<UUID>()
    private val server = StandInServer()
    private var widgetsPlaced = 0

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
                // a placed widget is what the home screen shows, until a tap on it opens the app
                val view = widgetViews().firstOrNull { it.id == id && id != 0 }?.also { widgetView = null }
                    ?: visibleViews().firstOrNull { it.id == id && id != 0 } ?: error("no view $argument")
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
            "shot" -> if (argument.startsWith("widget ")) {
                shot(File(argument.removePrefix("widget ").trim()), widgetView ?: error("no widget"))
            } else {
                shot(File(argument), current.window.decorView)
            }
            "settings" -> {
                // the settings' own address is hidden: they are fetched from the stand-in server and
                // stored in the app's settings cache, as if fetched earlier
                val languageManager = (app as Bayer04Application).languageManager
                runBlocking { SettingsRepository(app, "http://127.0.0.1:${server.port}", languageManager).fetchSettings() }
                    ?: error("no settings")
                print("settings: the stand-in server's settings are in the app's settings cache (apiUrl: the stand-in)")
            }
            "widget" -> widget(when (argument) {
                "table" -> TableWidgetProvider::class.java
                "schedule" -> ScheduleWidgetProvider::class.java
                else -> error("no widget $argument")
            })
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

    /**
     * Places a widget as a home screen does (binds an id with the widget's size, then the system's
     * enable and update broadcasts reach the provider), runs the update work the app enqueued, and
     * prints what the home screen shows.
     */
    private fun widget(providerClass: Class<out AppWidgetProvider>) {
        val manager = AppWidgetManager.getInstance(app)
        val shadow = shadowOf(manager)
        val id = ++widgetsPlaced
        val options = Bundle().apply {
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(WIDGET_SIZE))
        }
        shadow.setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(id, ComponentName(app, providerClass), options)
        val provider = providerClass.getDeclaredConstructor().newInstance()
        if (manager.getAppWidgetIds(ComponentName(app, providerClass)).size == 1) {
            provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        }
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        fun drawn(): RemoteViews? = ReflectionHelpers.getField<Map<Int, Any>>(shadow, "widgetInfos")[id]
            ?.let { ReflectionHelpers.getField<RemoteViews?>(it, "lastRemoteViews") }
        runEnqueuedWork()
        settle()
        val views = drawn() ?: return print("widget: not drawn")
        val root = views.apply(app, FrameLayout(app))
        val density = app.resources.displayMetrics.density
        root.measure(
            View.MeasureSpec.makeMeasureSpec((WIDGET_SIZE.width * density).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((WIDGET_SIZE.height * density).toInt(), View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        widgetView = root
        printWidget(root as ViewGroup, "")
    }

    /**
     * Runs the app's work that is due, once, on the main thread, as the device's job scheduler
     * starts it (WorkManager's in-process scheduler starts none under Robolectric).
     */
    private fun runEnqueuedWork() {
        val workManager = WorkManagerImpl.getInstance(app)
        val configuration = workManager.configuration
        for (info in workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            if (info.nextScheduleTimeMillis > System.currentTimeMillis() || !workRun.add(info.id)) continue
            val className = info.tags.firstOrNull { tag ->
                runCatching { ListenableWorker::class.java.isAssignableFrom(Class.forName(tag)) }.getOrDefault(false)
            } ?: continue
            val parameters = WorkerParameters(
                info.id, Data.EMPTY, info.tags, WorkerParameters.RuntimeExtras(), info.runAttemptCount, info.generation,
                configuration.executor, Dispatchers.Default, workManager.workTaskExecutor, configuration.workerFactory,
                WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
                WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor),
            )
            when (val worker = configuration.workerFactory.createWorkerWithDefaultFallback(app, className, parameters)) {
                is CoroutineWorker -> runBlocking { worker.doWork() }
                is Worker -> worker.doWork()
            }
        }
    }

    /** A widget's texts and pictures, a line for each view, and for each item of a list. */
    private fun printWidget(group: ViewGroup, indent: String) {
        fun shown(view: ViewGroup) = (0 until view.childCount).map(view::getChildAt).filter { it.visibility == View.VISIBLE }
        fun flat(view: View): List<String> = when (view) {
            is ViewGroup -> shown(view).flatMap(::flat)
            is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            is ImageView -> {
                val uri = ReflectionHelpers.getField<Uri?>(view, "mUri")
                listOf(if (view.drawable == null) "[no picture]" else uri?.let { "[${it.lastPathSegment}]" } ?: "[picture]")
            }
            else -> emptyList()
        }
        for (child in shown(group)) {
            if (child is ViewGroup && shown(child).let { items -> items.isNotEmpty() && items.all { it is ViewGroup } }) {
                printWidget(child, "$indent  ")
            } else {
                flat(child).takeIf { it.isNotEmpty() }?.let { print("widget: $indent${it.joinToString(" ")}") }
            }
        }
    }

    private fun widgetViews(): List<View> {
        val views = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            views += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        widgetView?.let(::walk)
        return views
    }

    private fun shot(file: File, root: View) {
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

        /** The size a home screen reports for a placed widget, in dp. */
        val WIDGET_SIZE = SizeF(320f, 220f)
        val HOST = Regex("""\b(?:[A-Za-z0-9-]+\.)+(?!(?:png|jpe?g|gif|webp|html?|mp[34]|json|ics|txt)\b)[A-Za-z]{2,}\b""")
    }
}
