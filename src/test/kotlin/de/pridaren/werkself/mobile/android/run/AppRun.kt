package de.pridaren.werkself.mobile.android.run

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RemoteViews
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.urbanairship.StandInCloud
import com.urbanairship.push.PushMessage
import com.urbanairship.liveupdate.LiveUpdateEvent
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.media.MediaPlaybackService
import de.pridaren.werkself.mobile.android.ui.MainActivity
import de.pridaren.werkself.mobile.android.widget.schedule.ScheduleWidgetProvider
import de.pridaren.werkself.mobile.android.widget.table.TableWidgetProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The start: the app as a device runs it, hosted by Robolectric. `./run [SCRIPT]` runs this with the
 * commands of SCRIPT (one a line, `#` starts a comment) and prints what the app shows, each line
 * starting with a word (screen:, js:, start:, notify:, toast:, http:, permission:, result:, calendar:,
 * settings:, widget:, push:). Named so that the test command does not pick it up. Hosts are never printed.
 */
@RunWith(RobolectricTestRunner::class)
// WorkManager's clock (its androidx.work calls of System.currentTimeMillis) is the device's, which
// `wait` moves on, so the work the app enqueued comes due as time passes, as on a device
@Config(shadows = [RecordingWebView::class, RecordingCanvas::class], instrumentedPackages = ["androidx.work"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    /**
     * From -Drun.out, else target/run.out. It is emptied at the start of each run.
     */
    private val output = File(System.getProperty("run.out", "target/run.out"))
    private val app = (RuntimeEnvironment.getApplication() as Application)
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * For each WebView, the load count last completed, so each load is completed once.
     */
    private val loaded = mutableMapOf<WebView, Int>()
    /**
     * For each WebView, how many of its scripts were already printed.
     */
    private val scriptsSeen = mutableMapOf<WebView, Int>()
    /**
     * Key "tag:id" mapped to the lines printed for that notification.
     */
    private var notificationsShown = mapOf<String, String>()
    /**
     * One controller per service class, as a device keeps one instance.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Start ids rise across all services, so each start's id is the latest.
     */
    private var serviceStarts = 0
    /**
     * The widget the home screen shows. It is null while the app is in front.
     */
    private var widgetView: View? = null
    /** The placed widgets, each with the views it showed when last printed. */
    private val widgetsShown = mutableMapOf<Int, RemoteViews?>()
    private var toastsShown = 0
    private val server = StandInServer()
    /**
     * Starts with null so that an activity that never asked (null last request) counts as
     * answered.
     */
    private val answeredPermissions = mutableListOf<ShadowActivity.PermissionsRequest?>(null)
    /**
     * Permissions denied once already, which gives no rationale on the next denial.
     */
    private val deniedPermissions = mutableSetOf<String>()
    /**
     * Installed only when a contact result is first given.
     */
    private val contacts by lazy { StandInContacts.install() }

    /**
     * The top activity. Throws when none is left.
     */
    private val current get() = activities.last().get()

    @Test
    fun run() {
        output.writeText("")
        server.start()
        server.listener = { print("http: $it") }
        Routing.install(server)
        StandInCalendar.install()
        // alarms go off as time passes (wait), as on a device
        ShadowAlarmManager.setAutoSchedule(true)
        try {
            // Launched as the launcher does, then settled before the script's first command.
            start(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            settle()
            File(System.getProperty("run.script")).readLines().forEach { line ->
                val command = line.substringBefore('#').trim()
                if (command.isNotEmpty()) {
                    // The argument is everything after the first space. A failing command is
                    // printed and the script goes on.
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
            "tap" -> tap(argument)
            "type" -> type(argument)
            "page" -> navigate(webView() ?: error("no page"), argument)
            "bridge" -> {
                val bridge = shadowOf(webView() ?: error("no page")).getJavascriptInterface("werkselfNativeBridgeAndroid")
                    ?: error("no bridge on this page")
                // Called by name, as the page does through the bridge.
                bridge.javaClass.getMethod("request", String::class.java).invoke(bridge, argument)
            }
            "link" -> {
                // A link reaches the first MainActivity as a new intent.
                val main = activities.first { it.get() is MainActivity }
                @Suppress("UNCHECKED_CAST")
                (main as ActivityController<Activity>).newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
            }
            "signin" -> {
                // the login page's part: a code for the user, sent back with the state of the
                // login address the app loaded (never shown)
                val page = webView() ?: error("no page")
                val state = Uri.parse(shadowOf(page).lastLoadedUrl ?: error("no login page")).getQueryParameter("state")
                val code = server.signInCode(argument) ?: error("no user $argument")
                // Goes through navigate, so the app's WebViewClient can take the redirect as it
                // would on a device.
                navigate(page, Uri.parse("http://localhost").buildUpon()
                    .appendQueryParameter("code", code).appendQueryParameter("state", state).build().toString())
            }
            // the dialog on top takes back first, as the focused window on a device
            "back" -> dialogs().lastOrNull()?.onBackPressed() ?: (current as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "wait" -> repeat((argument.toDouble() * 10).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // background work gets real time; past the first ten seconds once a second, so long waits end
                if (it < 100 || it % 10 == 0) Thread.sleep(20)
            }
            "allow", "deny" -> answerPermissions(name == "allow")
            "result" -> result(argument.substringBefore(' '), argument.substringAfter(' ', ""))
            "server" -> Routing.routeTo(if (argument == "off") null else server)
            "calendar" -> calendar()
            "shot" -> if (argument.startsWith("widget ")) {
                shot(File(argument.removePrefix("widget ").trim()), widgetView ?: error("no widget"))
            } else if (argument.startsWith("notification ")) {
                // The last notification that has a content view.
                val notification = app.getSystemService(NotificationManager::class.java).activeNotifications
                    .lastOrNull { it.notification.contentView != null } ?: error("no notification with a view of its own")
                shot(File(argument.removePrefix("notification ").trim()), app.customView(notification.notification)!!)
            } else {
                shot(File(argument), current.window.decorView)
            }
            "settings" -> {
                // the settings' own address is hidden: they are fetched from the stand-in server and
                // stored in the app's settings cache, as if fetched earlier
                val languageManager = (app as Bayer04Application).languageManager
                // fetchSettings gives null when it fails.
                runBlocking { SettingsRepository(app, "http://127.0.0.1:${server.port}", languageManager).fetchSettings() }
                    ?: error("no settings")
                print("settings: the stand-in server's settings are in the app's settings cache (apiUrl: the stand-in)")
            }
            "widget" -> widget(when (argument) {
                "table" -> TableWidgetProvider::class.java
                "schedule" -> ScheduleWidgetProvider::class.java
                else -> error("no widget $argument")
            })
            "push" -> if (argument.startsWith("live ")) {
                // a live-update event for the match the stand-in server reports, as the push cloud sends it
                val event = LiveUpdateEvent.valueOf(argument.removePrefix("live ").substringBefore(' '))
                // The match day id comes from the live ticker's game state on the test server.
                val gameState = URL("http://127.0.0.1:${server.port}/live_ticker/game_state").readText()
                // The payload is whatever follows the event name, "{}" when nothing does: "push
                // live END" sends "{}".
                if (!StandInCloud.deliverLiveUpdate(JSONObject(gameState).getString("matchDayId"), event, argument.substringAfter(event.name).trim().ifEmpty { "{}" })) {
                    error("no live update runs for this match")
                }
                print("push: live ${event.name}")
            } else {
                push(argument.substringBefore(' '), argument.substringAfter(' ', ""))
            }
            "open" -> openNotification(argument.removePrefix("notification").trim())
            "wifi" -> app.wifi(argument == "on")
            "arena" -> server.arenaNetwork = argument == "on"
            "app" -> if (argument == "wallet") wallet() else error("no app $argument")
            else -> error("unknown command")
        }
    }

    /**
     * Taps the view with that id name, or else the one showing that text, the dialogs on top first:
     * a list item is clicked as its list does, a link in a text follows its span.
     */
    private fun tap(target: String) {
        // An id name is looked up in the app's package and in android's. Zero means no such id.
        val ids = listOf(app.packageName, "android").map { app.resources.getIdentifier(target, "id", it) }.filter { it != 0 }
        val views = visibleViews()
        // a placed widget is what the home screen shows, until a tap on it opens the app
        val view = widgetViews().firstOrNull { it.id in ids }?.also { widgetView = null } ?: views.lastOrNull { it.id in ids }
            ?: views.lastOrNull { it is TextView && it.text.toString() == target } ?: error("no view $target")
        // A text with a link follows its first clickable span.
        val span = ((view as? TextView)?.text as? Spanned)?.let { it.getSpans(0, it.length, ClickableSpan::class.java).firstOrNull() }
        val list = view.parent as? AdapterView<*>
        when {
            span != null -> span.onClick(view)
            list != null -> list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)))
            else -> generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick() ?: view.performClick()
        }
    }

    /** Enters [text] into the text field shown last (a dialog's first), or turns the number picker shown to it. */
    private fun type(text: String) {
        val views = visibleViews()
        (views.lastOrNull { it is NumberPicker } as NumberPicker?)?.let { it.value = text.toInt(); return }
        (views.lastOrNull { it is EditText } as EditText? ?: error("no text field")).setText(text)
    }

    /** Answers the permission request the app made last, as the user would in the system dialog. */
    private fun answerPermissions(granted: Boolean) {
        // The top-most activity whose last request was not answered yet.
        val activity = activities.map { it.get() }.lastOrNull { shadowOf(it).lastRequestedPermission !in answeredPermissions }
            ?: error("no permission request")
        val request = shadowOf(activity).lastRequestedPermission.also { answeredPermissions += it }
        val permissions = request.requestedPermissions
        if (granted) {
            shadowOf(app).grantPermissions(*permissions)
        } else {
            shadowOf(app).denyPermissions(*permissions)
            // as a device does: rationale is offered after the first denial, not after the second
            permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, deniedPermissions.add(it)) }
        }
        // Prints only the part after the last dot: android.permission.CAMERA prints CAMERA.
        print("permission: ${if (granted) "allowed" else "denied"} ${permissions.joinToString(" ") { it.substringAfterLast('.') }}")
        val results = IntArray(permissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // the way the system's answer comes back, which also ends the activity's pending request
        Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java, Int::class.java, Intent::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(activity, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results), "run")
    }

    /**
     * Answers the other app the current activity started last for a result: `cancel`, `image FILE`
     * (picked from the gallery, or taken by the camera into the asked file) or `contact NAME EMAIL`.
     */
    private fun result(kind: String, argument: String) {
        val activity = current
        // Drains the activity's started-for-result intents and takes the last that went to another
        // app and is not a permission request.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.lastOrNull {
            it.requestCode >= 0 && it.intent.component?.packageName != app.packageName && !it.intent.action.orEmpty().endsWith("REQUEST_PERMISSIONS")
        } ?: error("no activity started for a result")
        val intent = started.intent
        val data: Intent? = when (kind) {
            "cancel" -> null
            "image" -> if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
                // The camera writes into the URI the app asked for; a gallery pick answers with a
                // file URI.
                val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: error("no output asked")
                app.contentResolver.openOutputStream(output)!!.use { File(argument).inputStream().copyTo(it) }
                Intent()
            } else Intent().setData(Uri.fromFile(File(argument).absoluteFile))
            "contact" -> Intent().setData(contacts.add(argument.substringBeforeLast(' '), argument.substringAfterLast(' ')))
            else -> error("unknown result")
        }
        print("result: ${describe(intent)} $kind")
        shadowOf(activity).receiveResult(intent, if (kind == "cancel") Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Prints the calendars of the calendar provider (name, colour) and their events (start, title). */
    private fun calendar() {
        val start = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm xxx")
        app.contentResolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR), null, null, Calendars._ID)!!.use { calendars ->
            while (calendars.moveToNext()) {
                // The colour as eight hex digits, alpha first.
                print("calendar: ${calendars.getString(1)} ${"#%08X".format(calendars.getInt(2))}")
                app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.DTSTART, Events.EVENT_TIMEZONE, Events.TITLE), "${Events.CALENDAR_ID} = ?", arrayOf(calendars.getString(0)), Events.DTSTART)!!.use { events ->
                    while (events.moveToNext()) {
                        // Each start is shown in the event's own time zone, with its offset.
                        print("calendar:   ${start.format(Instant.ofEpochMilli(events.getLong(0)).atZone(ZoneId.of(events.getString(1))))} ${events.getString(2)}")
                    }
                }
            }
        }
    }

    /**
     * What the push cloud sends, through StandInCloud: `message JSON` (alert, title, channel, actions
     * and the payload's own extras) or `inbox ID TITLE HTML [JSON extras]`.
     */
    private fun push(kind: String, argument: String) {
        when (kind) {
            "message" -> {
                val json = JSONObject(argument)
                val named = setOf("alert", "title", "channel", "actions")
                // Every key but the named ones is an extra. getString turns numbers into text.
                val extras = json.keys().asSequence().filter { it !in named }.associateWith { json.getString(it) }
                val actions = json.optJSONObject("actions")?.let { actions -> actions.keys().asSequence().associateWith { actions.getString(it) } }
                // An empty title or channel is passed as null.
                StandInCloud.deliverPush(json.getString("alert"), json.optString("title").ifEmpty { null }, json.optString("channel").ifEmpty { null }, extras, actions.orEmpty())
                    ?: error("push is off on this device")
            }
            "inbox" -> {
                // The title may be quoted to hold spaces. A trailing {...} is taken as the extras.
                val (id, title, html, extras) = INBOX.matchEntire(argument)?.destructured ?: error("push inbox ID TITLE HTML [JSON extras]")
                val extrasJson = JSONObject(extras.ifEmpty { "{}" })
                StandInCloud.deliverInboxMessage(id, title.removeSurrounding("\""), html, extrasJson.keys().asSequence().associateWith { extrasJson.getString(it) })
                    .also { if (!it) error("the message center is off") }
            }
            else -> error("unknown push")
        }
    }

    /** Opens the last posted notification as a tap on it would; with [action], one that runs that action of its message. */
    private fun openNotification(action: String) {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull() ?: error("no notification")
        val message = PushMessage.fromIntent(shadowOf(notification.contentIntent).savedIntent)
        // An action the message does not carry is an error.
        if (action.isNotEmpty() && message?.actions?.containsKey(action) != true) error("no action $action")
        notification.contentIntent.send()
    }

    /** Installs a wallet app, one that views passes (`application/vnd.apple.pkpass`), as a user would. */
    private fun wallet() {
        val component = ComponentName("wallet.standin", "wallet.standin.PassActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // A filter that matches Intent.ACTION_VIEW for pkpass data, so the app finds a viewer.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/vnd.apple.pkpass")
        })
    }

    /** Lets the app work until it is quiet: main looper tasks, background threads and work, page loads. */
    private fun settle() {
        val workManager = WorkManager.getInstance(app)
        var quietRounds = 0
        // Quiet means five rounds in a row with nothing new and no work running.
        while (quietRounds < 5) {
            shadowOf(Looper.getMainLooper()).idle()
            // `or` rather than `||`, so every step runs in every round.
            val changed = completeLoads() or followActivities() or runServices() or report()
            val working = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isNotEmpty()
            if (changed || working) quietRounds = 0 else quietRounds++
            Thread.sleep(40)
        }
    }

    private fun start(activityClass: Class<out Activity>, intent: Intent) {
        // setup takes the activity through create, start and resume.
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
            // Activities of other apps are only printed.
            if (component != null && component.packageName == app.packageName) {
                // a single-top activity on top, or one below that the intent clears to, gets the intent as a new one
                val existing = activities.lastOrNull { it.get().javaClass.name == component.className }
                val singleTop = app.packageManager.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ||
                    started.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
                // The intent goes to the existing instance only if it is single-top and is either
                // on top or is cleared to.
                if (existing != null && singleTop && (existing == activities.last() || started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)) {
                    // Activities above the existing one are closed, newest first.
                    while (activities.last() != existing) activities.removeAt(activities.lastIndex).apply { runCatching { pause().stop().destroy() } }
                    @Suppress("UNCHECKED_CAST")
                    (existing as ActivityController<Activity>).newIntent(started)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    start(Class.forName(component.className) as Class<out Activity>, started)
                }
            }
        }
        // Pops one finished activity per call. The bottom one is never popped; settle calls again
        // for any further one.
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

    /**
     * Runs the services the app started, as a device does: one instance each, created at its first
     * start and destroyed once it stopped itself. The radio's is the one TestBayer04Application bound.
     */
    private fun runServices(): Boolean {
        var changed = false
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            // A start without a component has no class to run, so it is skipped.
            val className = started.component?.className ?: continue
            // The radio's service is skipped, as TestBayer04Application already bound it.
            if (className == MediaPlaybackService::class.java.name) continue
            changed = true
            print("start: ${describe(started)}")
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(className) { Robolectric.buildService(Class.forName(className) as Class<out Service>, started).create() }
            service.withIntent(started).startCommand(0, ++serviceStarts)
        }
        // A service that stopped itself is destroyed and forgotten, so its next start creates a
        // new one.
        services.entries.removeAll { (_, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { stopped -> if (stopped) service.destroy() }
        }
        return changed
    }

    /** Completes the page loads the app started, as the WebView would, fetching http(s) pages. */
    private fun completeLoads(): Boolean {
        var changed = false
        // Invisible WebViews are included, since pages may load while hidden.
        for (webView in visibleViews(hidden = true).filterIsInstance<WebView>()) {
            val url = shadowOf(webView).lastLoadedUrl
            val loads = Shadow.extract<RecordingWebView>(webView).loads
            // loads counts the loads started. An unchanged count means the current load was
            // completed already.
            if (url == null || loaded[webView] == loads) continue
            loaded[webView] = loads
            changed = true
            // Without a client the load counts as done, with nothing to tell.
            val client = shadowOf(webView).webViewClient ?: continue
            client.onPageStarted(webView, url, null)
            // a page at a hidden address (not fetched): of it only a last path segment that the
            // app itself appends (AuthenticationViewModel) is shown
            if (!url.startsWith("http") && !url.startsWith("file:")) {
                print("page: …/${Uri.parse(url).lastPathSegment?.takeIf { it in APPENDED_PATHS } ?: "…"}")
            }
            // Only a failed connection is an error. An HTTP error status, such as 404, still loads
            // a page.
            val failed = url.startsWith("http") && runCatching {
                (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
            }.exceptionOrNull() is IOException
            if (failed) {
                client.onReceivedError(webView, request(url), object : WebResourceError() {
                    override fun getErrorCode() = -2
                    override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
                })
            }
            // The page still finishes after an error, as a WebView calls onPageFinished then too.
            shadowOf(webView).pushEntryToHistory(url)
            client.doUpdateVisitedHistory(webView, url, false)
            client.onPageFinished(webView, url)
        }
        return changed
    }

    private fun navigate(webView: WebView, url: String) {
        val client = shadowOf(webView).webViewClient
        // Like a tapped link: the client may take the URL, and otherwise the page loads it.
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
            // Only the scripts not yet printed.
            scripts.drop(scriptsSeen[webView] ?: 0).forEach { print("js: $it"); changed = true }
            scriptsSeen[webView] = scripts.size
        }
        // a notification is printed when it is posted or changes, with the texts of its own views
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications.associate { posted ->
            val notification = posted.notification
            val extras = notification.extras
            "${posted.tag}:${posted.id}" to listOfNotNull(
                "[${notification.channelId}] ${extras.getCharSequence("android.title") ?: ""} ${extras.getCharSequence("android.text") ?: ""}".trimEnd(),
                app.customView(notification)?.let { "  " + RecordingCanvas.shownTexts(it).joinToString(" ") },
            ).joinToString("\n")
        }
        for ((key, lines) in shown) {
            // Unchanged notifications are not printed again.
            if (notificationsShown[key] == lines) continue
            lines.lines().forEach { print("notify: $it") }
            changed = true
        }
        // A removed notification is printed by its first line only.
        for ((key, lines) in notificationsShown - shown.keys) {
            print("notify: removed ${lines.lines().first()}")
            changed = true
        }
        notificationsShown = shown
        shadowOf(app).shownToasts.drop(toastsShown).forEach { toast ->
            print("toast: ${ReflectionHelpers.getField<String?>(shadowOf(toast), "text").orEmpty()}")
            toastsShown++
            changed = true
        }
        // reportWidgets comes first so that it runs even when something else changed.
        return reportWidgets() or changed
    }

    private fun screen() {
        val fragments = (current as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.joinToString(", ") { it.javaClass.simpleName }
        print("screen: ${current.javaClass.simpleName}${fragments?.takeIf { it.isNotEmpty() }?.let { " / $it" } ?: ""}")
        for (view in visibleViews()) {
            // Marks where a dialog's views begin.
            if (view in dialogs().map { it.window!!.decorView }) print("screen: dialog")
            // Views without an id get no label.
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
        // Widget ids are 1, 2, ... in the order the widgets are placed.
        val id = widgetsShown.size + 1
        val options = Bundle().apply {
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(WIDGET_SIZE))
        }
        // Lets the bind succeed without the system's prompt.
        shadow.setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(id, ComponentName(app, providerClass), options)
        val provider = providerClass.getDeclaredConstructor().newInstance()
        // ENABLED only for the first widget of that provider, as the system sends it.
        if (manager.getAppWidgetIds(ComponentName(app, providerClass)).size == 1) {
            provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        }
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // null marks the widget as placed but not yet drawn.
        widgetsShown[id] = null
        // the update work the app enqueued runs through WorkManager; what it draws is printed
        settle()
        if (widgetsShown[id] == null) print("widget: not drawn")
    }

    /** Prints each placed widget that the app drew anew since last time, as the home screen shows it. */
    private fun reportWidgets(): Boolean {
        val widgetInfos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")
        var changed = false
        for ((id, shown) in widgetsShown) {
            val views = widgetInfos[id]?.let { ReflectionHelpers.getField<RemoteViews?>(it, "lastRemoteViews") }
            // The same RemoteViews object means the app did not draw the widget anew.
            if (views == null || views === shown) continue
            widgetsShown[id] = views
            val root = app.applied(views, WIDGET_SIZE.width, WIDGET_SIZE.height)
            // the home screen shows it again only where it showed before the app was opened
            if (widgetView != null || shown == null) widgetView = root
            printWidget(root as ViewGroup, "")
            changed = true
        }
        return changed
    }

    /** A widget's texts and pictures, a line for each view, and for each item of a list. */
    private fun printWidget(group: ViewGroup, indent: String) {
        fun shown(view: ViewGroup) = (0 until view.childCount).map(view::getChildAt).filter { it.visibility == View.VISIBLE }
        fun flat(view: View): List<String> = when (view) {
            is ViewGroup -> shown(view).flatMap(::flat)
            is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            is ImageView -> {
                val uri = ReflectionHelpers.getField<Uri?>(view, "mUri")
                // A picture is printed by the last path segment of its URI, or "[no picture]" when
                // nothing is drawn.
                listOf(if (view.drawable == null) "[no picture]" else uri?.let { "[${it.lastPathSegment}]" } ?: "[picture]")
            }
            else -> emptyList()
        }
        for (child in shown(group)) {
            // A group whose shown children are all groups is a list. Each item is printed
            // indented.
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
        // At least 1 px each way, since Bitmap.createBitmap rejects a zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print("shot: ${file.path}")
    }

    /** The views on screen, the dialogs' after the activity's; with [hidden], also those made invisible while they load. */
    private fun visibleViews(hidden: Boolean = false): List<View> {
        val views = mutableListOf<View>()
        fun walk(view: View) {
            // GONE views are always skipped. INVISIBLE ones are kept only with hidden.
            if (view.visibility == View.GONE || (!hidden && view.visibility != View.VISIBLE)) return
            views += view
            // A WebView's children are not walked.
            if (view is ViewGroup && view !is WebView) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(current.window.decorView)
        dialogs().forEach { walk(it.window!!.decorView) }
        return views
    }

    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun webView() = visibleViews(hidden = true).filterIsInstance<WebView>().lastOrNull()

    private fun describe(intent: Intent) = listOfNotNull(
        // an address built from a hidden string has no scheme of these: it is not shown
        intent.action, intent.data?.let { if (it.scheme in SHOWN_SCHEMES) it.toString() else "…" }, intent.type,
        intent.component?.className?.substringAfterLast('.'),
        "read-grant".takeIf { intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 },
    ).joinToString(" ")

    /** Writes a line of output, with every host name and every string that looks encoded left out. */
    private fun print(line: String) {
        // Each host becomes "…". A quoted string is kept only if it is made of letters, digits and
        // READABLE characters.
        val masked = line.replace(HOST, "…").replace(QUOTED) { quoted ->
            if (quoted.groupValues[1].all { it.isLetterOrDigit() || it in READABLE }) quoted.value else "\"…\""
        }
        println(masked)
        output.appendText(masked + "\n")
    }

    private companion object {
        /**
         * Last path segments that may be printed from a hidden page address.
         */
        val APPENDED_PATHS = setOf("authorize", "logout")
        val SHOWN_SCHEMES = setOf("http", "https", "content", "file", "hub", "market", "mailto", "tel")
        val QUOTED = Regex("\"([^\"]*)\"")
        /**
         * Groups: id, title (quoted or one word), HTML, and optional JSON extras.
         */
        val INBOX = Regex("""(\S+)\s+("[^"]*"|\S+)\s+(.*?)(?:\s+(\{.*\}))?""")
        /**
         * The characters, besides letters and digits, that a printed quoted string may hold.
         */
        const val READABLE = " _.,:;/?#&=+%@!()'[]{}<>-\\\\"

        /** The size a home screen reports for a placed widget, in dp. */
        val WIDGET_SIZE = SizeF(320f, 220f)
        /**
         * Dotted names not ending in a file extension. Example: "radio.example/live.wav" prints
         * "…/live.wav". An extension followed by "/" counts as a host.
         */
        val HOST = Regex("""\b(?:[A-Za-z0-9-]+\.)+(?!(?:png|jpe?g|gif|webp|html?|mp[34]|wav|json|ics|txt|pkpass)\b(?!/))[A-Za-z]{2,}\b""")
    }
}

/** The device joins or leaves a Wi-Fi network: the connectivity state and its sticky broadcast. */
fun Context.wifi(connected: Boolean) {
    val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
    val info = ShadowNetworkInfo.newInstance(
        if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, state,
    )
    shadowOf(getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    @Suppress("DEPRECATION")
    sendStickyBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
}

/** The width of a notification on the shade, in dp. */
private const val NOTIFICATION_WIDTH = 360f

/** A notification's own view (the expanded one where it has one), applied as the status bar does. */
fun Context.customView(notification: Notification): View? =
    (notification.bigContentView ?: notification.contentView)?.let { applied(it, NOTIFICATION_WIDTH, null) }

/** [views] applied and laid out [width] dp wide and [height] dp high (null: as high as they need). */
fun Context.applied(views: RemoteViews, width: Float, height: Float?): View {
    val root = views.apply(this, FrameLayout(this))
    val density = resources.displayMetrics.density
    // dp times density: 360 dp at density 2.0 is 720 px.
    root.measure(
        View.MeasureSpec.makeMeasureSpec((width * density).toInt(), View.MeasureSpec.EXACTLY),
        height?.let { View.MeasureSpec.makeMeasureSpec((it * density).toInt(), View.MeasureSpec.EXACTLY) }
            ?: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    root.layout(0, 0, root.measuredWidth, root.measuredHeight)
    return root
}
