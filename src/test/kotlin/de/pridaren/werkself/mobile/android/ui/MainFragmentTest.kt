/*
 * Exercises the JSON-RPC bridge that MainFragment gives its web page, for calls that go through a
 * dialog, another activity or a system provider. Each test instance starts from a finished
 * onboarding in Spanish, a StandInServer installed into Routing, and a set-up MainActivity whose
 * MainFragment and WebView are looked up once. request() plays the page by passing a JSON-RPC 2.0
 * string to the web view's werkselfNativeBridgeAndroid interface. messages() parses the JSON
 * argument of each script RecordingWebView recorded. await() polls for answers and started
 * intents, running the main looper and sleeping between checks so work finishing on other threads
 * can arrive.
 */
package de.pridaren.werkself.mobile.android.ui

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyneria.calfeedreaderlibrary.CyneriaPreferencesActivity
import com.cyneria.calfeedreaderlibrary.CyneriaPreferencesFragment
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.finishOnboardingSteps
import de.pridaren.werkself.mobile.android.calendar.CyneriaFragmentBridge
import com.urbanairship.StandInCloud
import de.pridaren.werkself.mobile.android.consent.ConsentStatus
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import de.pridaren.werkself.mobile.android.push.ReadInboxMessageActivity
import de.pridaren.werkself.mobile.android.ui.picture.CropActivity
import de.pridaren.werkself.mobile.android.run.RecordingWebView
import de.pridaren.werkself.mobile.android.run.StandInCalendar
import de.pridaren.werkself.mobile.android.run.StandInContacts
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import kotlinx.coroutines.flow.flowOf
import org.json.JSONArray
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The bridge functions that go through a dialog or another app, as MainFragment joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainFragmentTest {
    /**
     * Onboarding is finished before the activity is built below, so setup lands on MainFragment
     * and single() finds exactly one.
     */
    private val app = (RuntimeEnvironment.getApplication() as Bayer04Application).apply { finishOnboardingSteps(Language.ES) }
    /**
     * Started and installed into Routing before the activity exists; stop() after each test shuts
     * it down again.
     */
    private val server = StandInServer().start().also { Routing.install(it) }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webcontent)!!
    private val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
    /**
     * The last preferences screen subscribe() built, kept so the next call can tear it down first.
     */
    private var preferences: ActivityController<CyneriaPreferencesActivity>? = null

    @After
    fun stop() = server.stop()

    @Test
    fun aGalleryPickIsCroppedIntoTheAvatarAndTheWebAppIsTold() {
        // userPictureEdit shows a dialog, and item 1 is the gallery choice, as
        // PictureEditDialogFragmentTest shows.
        call("userPictureEdit")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val source = File(app.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))

        // The gallery answer makes MainActivity start the crop for a result. That request's intent
        // builds the CropActivity, and the same intent, with the crop's result code and data, goes
        // back through receiveResult.
        val cropRequest = startedForResult()
        val crop = Robolectric.buildActivity(CropActivity::class.java, cropRequest.intent).setup().get()
        crop.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(activity).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()

        val avatar = BitmapFactory.decodeFile(app.avatarRepository.getCroppedAvatarFile()!!.path)
        // A 600×400 source cropped to a 1:1 square gives 400×400, which is above the 300 limit
        // MainFragment asks for, so 300×300 is expected.
        assertEquals(300 to 300, avatar.width to avatar.height)
        // The page learns of the change from a recorded script containing the quoted
        // userPictureChanged. A userPicture call then returns the picture as a JPEG data URL.
        assertTrue(scripts().any { "\"userPictureChanged\"" in it })
        assertTrue(call("userPicture").getJSONObject("result").getString("picture").startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun aPickedContactIsAnsweredToThePageAndACancelledPickToo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // add() returns the contact's uri, which the picker answer below carries.
        val picked = StandInContacts.install().add("Anna Schmidt", "anna@example.org")

        request("pickContact", "c1")
        answer(Intent.ACTION_PICK, Activity.RESULT_OK, Intent().setData(picked))
        val contact = awaitResponse("c1").getJSONObject("result")
        // The one display name is expected to be split into firstName and lastName next to the
        // email.
        assertEquals("anna@example.org Anna Schmidt", listOf("email", "firstName", "lastName").joinToString(" ") { contact.getString(it) })

        request("pickContact", "c2")
        // A cancelled pick without data still gets a response for its id, with an empty result
        // object.
        answer(Intent.ACTION_PICK, Activity.RESULT_CANCELED, null)
        assertEquals(0, awaitResponse("c2").getJSONObject("result").length())
    }

    @Test
    fun anOpenedDataImageIsOfferedToAViewerWithAReadGrant() {
        val png = File(app.cacheDir, "dot.png").apply {
            outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.readBytes()
        // The 2×2 PNG goes to the page's open call as a base64 data URL without line breaks.
        call("open", JSONObject().put("url", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)))
        val viewer = awaitStarted()
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The viewer's uri must open through the content resolver and yield the same bytes, so the
        // data URL was decoded and stored where the viewer can read it.
        assertTrue(png.contentEquals(app.contentResolver.openInputStream(viewer.data!!)!!.readBytes()))

        // a picture the server doesn't have is no picture: the error is shown, no viewer started
        call("open", JSONObject().put("url", "https://pics.example/missing.bmp"))
        // The toast is awaited because it only appears once the failed download has come back.
        assertEquals(app.getString(R.string.picture_view_error), await { ShadowToast.getTextOfLatestToast() })
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun suggestionsAreListedWithTitlesInTheAppsLanguageAndOpenTheirStoreLink() {
        // the app's host comes from a hidden address, which has none here: the stand-in's is given
        fragment.mainFragmentViewModel.suggestApps(flowOf("wallet.standin.invalid"))
        // Polls for up to 10 seconds, running the looper and sleeping 10 ms between checks, until
        // a dialog is showing.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowDialog.getLatestDialog()?.isShowing != true) {
            check(System.currentTimeMillis() < deadline) { "no suggestions shown" }
            idle()
            Thread.sleep(10)
        }
        // A depth-first search that returns the first RecyclerView under the view, or null.
        fun find(view: View): RecyclerView? = view as? RecyclerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        // Both titles are expected in Spanish, the language chosen in the constructor.
        assertEquals(listOf("Google Wallet", "WalletPasses – pases"), titles)

        // Tapping the second row starts a view intent for that app's store link.
        list.getChildAt(1).performClick()
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=io.walletpasses.android"), awaitStarted().data)
    }

    @Test
    fun aSubscribeLinkLeadsToThePreferencesWhereAddingSyncsEveryEventOfTheFeedAndASecondSyncUpdatesThem() {
        StandInCalendar.install()
        // The expected event UIDs are the values of the feed's UID: lines.
        val feed = URL("https://calovo.de/feed.ics").readText().lines().filter { it.startsWith("UID:") }.map { it.removePrefix("UID:") }
        val name = activity.getString(R.string.calendar_name_33)

        val add = subscribe()
        assertEquals(app.getString(R.string.add_calfeed), add.text)
        // the preference list ends above the button, which it leaves free
        idle()
        assertTrue(add.top > 0)
        assertEquals(add.top, (add.parent as ViewGroup).getChildAt(1).bottom)
        add.performClick()
        // The screen finishes after adding, and the account, calendar and events are checked only
        // after that.
        await { (add.context as Activity).takeIf { it.isFinishing } }
        val accountType = app.getString(R.string.cyneriaAuthenticatorAccountType)
        // One account and one calendar, both named from calendar_name_33.
        assertEquals(listOf(name), AccountManager.get(app).getAccountsByType(accountType).map { it.name })
        assertEquals(listOf(name), rows(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME))
        // One event per feed UID. Both sides are sorted because the query passes no sort order.
        assertEquals(feed.sorted(), rows(Events.CONTENT_URI, Events.UID_2445).sorted())

        val update = subscribe()
        // With the account present the same link offers an update instead of an add.
        assertEquals(app.getString(R.string.update_account), update.text)
        update.performClick()
        await { (update.context as Activity).takeIf { it.isFinishing } }
        assertEquals(listOf(name), rows(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME))
        // After the update there is still one calendar and each UID once, so syncing again does
        // not duplicate events.
        assertEquals(feed.sorted(), rows(Events.CONTENT_URI, Events.UID_2445).sorted())
    }

    @Test
    fun aNameChangedInThePreferencesIsKeptAndItsCalendarReplacesTheOldOne() {
        StandInCalendar.install()
        subscribe().performClick()
        // The first subscription must have written its calendar before the name can be changed on
        // a second screen.
        await { rows(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME).takeIf { it.isNotEmpty() } }
        // Finds the name preference on the screen the given button belongs to.
        fun nameOn(screen: Button) = ((screen.context as FragmentActivity).supportFragmentManager
            .findFragmentByTag(CyneriaPreferencesFragment.TAG) as PreferenceFragmentCompat)
            .findPreference<EditTextPreference>(app.getString(R.string.preferences_name_key))!!

        val update = subscribe()
        // what the name dialog's OK stores
        nameOn(update).text = "Spiele 33"
        update.performClick()
        // The calendar list must become exactly the new name, so the old calendar is replaced and
        // not kept beside it.
        await { rows(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME).takeIf { it == listOf("Spiele 33") } }
        // A fresh screen shows the new name as its summary, so it was stored.
        assertEquals("Spiele 33", nameOn(subscribe()).summary)
    }

    @Test
    fun aFeedThatFailsToDownloadReportsTheFailure() {
        StandInCalendar.install()
        // With nothing routed the feed download fails.
        Routing.routeTo(null)
        subscribe().performClick()
        val failed = app.getString(R.string.sync_failed, activity.getString(R.string.calendar_name_33))
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == failed } }
        // No events are written for a failed download.
        assertEquals(emptyList<String>(), rows(Events.CONTENT_URI, Events.UID_2445))
    }

    /** Follows a subscribe link with the calendar permissions granted; returns the preferences screen's button. */
    private fun subscribe(): Button {
        // the screen opened before has finished: it is gone, as on a device
        preferences?.pause()?.stop()?.destroy()
        // Every permission in CyneriaFragmentBridge.PERMISSIONS is granted before the link is
        // followed.
        shadowOf(app).grantPermissions(*CyneriaFragmentBridge.PERMISSIONS)
        fragment.handleUrl("https://calovo.de/f/subscribe/club/33")
        // The intent the link starts builds the screen, which is kept in preferences for the next
        // call's teardown.
        val screen = Robolectric.buildActivity(CyneriaPreferencesActivity::class.java, awaitStarted()).setup().also { preferences = it }.get()
        // The button is taken as the first child of the content view's first child.
        return (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as Button
    }

    /**
     * Returns column 0 of every row as a string. generateSequence stops at the first false
     * moveToNext, and use closes the cursor.
     */
    private fun rows(uri: Uri, column: String): List<String> =
        app.contentResolver.query(uri, arrayOf(column), null, null, null)!!.use { cursor ->
            generateSequence { cursor.takeIf { it.moveToNext() }?.getString(0) }.toList()
        }

    @Test
    fun anOpenedPushMessagesDeepLinkReachesThePageAsANavigateRequest() {
        // NotificationBroker is one object for the process: an earlier test may have turned push off
        NotificationBroker.isPushEnabled = true
        // Consent and appReady come first, as the page would send them, before any push is
        // delivered.
        app.consentRepository.updateStatus(ConsentStatus(true, true, mapOf("airship" to true)))
        call("appReady")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The url of every navigate message recorded so far, in order.
        fun navigations() = messages().filter { it.optString("method") == "navigate" }.map { it.getJSONObject("params").getString("url") }
        fun open(id: Int?): String {
            // Counting before sending means only a navigation added after this notification is
            // returned.
            val before = navigations().size
            notifications.getNotification(id!!).contentIntent.send()
            // MainActivity is single-top: the opened message reaches it as a new intent
            controller.newIntent(awaitStarted())
            return await { navigations().getOrNull(before) }
        }
        // A deep link given as a DeepLink extra and one given as the ^d action both reach the page
        // as navigate with that url.
        assertEquals("hub://match/", open(StandInCloud.deliverPush("Tor!", extras = mapOf("DeepLink" to "hub://match/"))))
        assertEquals("hub://lineup/", open(StandInCloud.deliverPush("Aufstellung", actions = mapOf("^d" to "hub://lineup/"))))
    }

    @Test
    fun inboxChangesThroughTheBridgeAndTheInboxScreenReachThePageAsInboxChanged() {
        app.consentRepository.updateStatus(ConsentStatus(true, true, mapOf("airship" to true)))
        call("appReady")
        // Each delivery must report success, so the inbox holds three messages before the bridge
        // calls.
        listOf("m1", "m2", "m3").forEach { assertTrue(StandInCloud.deliverInboxMessage(it, "Nachricht $it", "<p>$it</p>")) }
        // Counter that gives every inboxList request a new id, so awaitResponse never matches an
        // earlier list.
        var lists = 0
        fun inbox(): List<JSONObject> {
            request("inboxList", "inboxList-${++lists}")
            val list = awaitResponse("inboxList-$lists").getJSONArray("result")
            return (0 until list.length()).map { list.getJSONObject(it) }
        }
        // Counts inboxChanged messages before running the change, then waits for one more and
        // returns its params.
        fun awaitChange(change: () -> Unit): JSONObject {
            idle()
            val before = messages().count { it.optString("method") == "inboxChanged" }
            change()
            return await { messages().filter { it.optString("method") == "inboxChanged" }.getOrNull(before) }.getJSONObject("params")
        }
        val ids = { id: String -> JSONObject().put("ids", JSONArray(listOf(id))) }

        // Marking m1 read is reported as updated, and the list then shows only m1 read.
        assertEquals("""{"updated":["m1"]}""", awaitChange { call("inboxMarkRead", ids("m1")) }.toString())
        assertEquals(listOf("m1"), inbox().filter { it.getBoolean("isRead") }.map { it.getString("id") })
        awaitChange { call("inboxDelete", ids("m2")) }
        // Deleting m2 leaves m1 and m3.
        assertEquals(setOf("m1", "m3"), inbox().map { it.getString("id") }.toSet())

        lateinit var screen: ReadInboxMessageActivity
        // An inboxAction on m3 opens ReadInboxMessageActivity, and opening it reports m3 as
        // updated.
        assertEquals("""{"updated":["m3"]}""", awaitChange {
            call("inboxAction", JSONObject().put("id", "m3"))
            screen = Robolectric.buildActivity(ReadInboxMessageActivity::class.java, awaitStarted()).setup().get()
        }.toString())
        // Deleting on the screen also reaches the page as inboxChanged, finishes the screen and
        // leaves only m1.
        awaitChange { screen.findViewById<View>(R.id.delete).performClick() }
        assertTrue(screen.isFinishing)
        assertEquals(listOf("m1"), inbox().map { it.getString("id") })
    }

    /* The page's side */

    private fun call(method: String, params: JSONObject? = null): JSONObject {
        // The id is built from the method name, and the whole response is returned with its result
        // inside.
        request(method, "$method-call", params)
        return awaitResponse("$method-call")
    }

    private fun request(method: String, id: String, params: JSONObject? = null) {
        // The bridge is looked up by the name the page uses, and its request(String) is called by
        // reflection, as JavaScript calls it.
        val bridge = shadowOf(webView).getJavascriptInterface("werkselfNativeBridgeAndroid")
        bridge.javaClass.getMethod("request", String::class.java)
            .invoke(bridge, JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", id).toString())
    }

    private fun scripts() = Shadow.extract<RecordingWebView>(webView).scripts.toList()

    /**
     * Takes each script as a call with one argument. The text after the first '(' without a
     * trailing ')' is parsed when it starts with '{'. Scripts without '(' give an empty string and
     * are dropped.
     */
    private fun messages() = scripts().map { it.substringAfter('(', "").removeSuffix(")") }.filter { it.startsWith("{") }.map(::JSONObject)

    /**
     * A response carries the id and no method, while notifications to the page carry a method.
     */
    private fun awaitResponse(id: String): JSONObject = await { messages().firstOrNull { it.optString("id") == id && !it.has("method") } }

    /** Answers the other app that MainActivity started for a result with [action]. */
    private fun answer(action: String, resultCode: Int, data: Intent?) {
        val started = startedForResult()
        // The action check ensures the answer goes to the activity that was expected to be
        // started.
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
    }

    /**
     * Robolectric hands out and removes the next started intent, or null, so await polls until one
     * appears.
     */
    private fun startedForResult(): ShadowActivity.IntentForResult = await { shadowOf(activity).nextStartedActivityForResult }

    private fun awaitStarted(): Intent = await { shadowOf(activity).nextStartedActivity }

    /**
     * Throws IllegalStateException from check when found() still gives null after 30 seconds.
     */
    private fun <T : Any> await(found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "nothing came in time" }
            Thread.sleep(10)
        }
    }

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
