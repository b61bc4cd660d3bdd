/*
 * Checks the push layer as the running app drives it: consent switching the push SDK's features, a
 * goal push on its channel and sound, an inbox message's deep link, inbox filtering by language,
 * and the channel tags for language, arena Wi-Fi and sign-in. Each test calls start first, which
 * resets the process-wide push choice and clears stored consent, then grants or refuses the
 * "airship" service through consent. Pushes and inbox messages are delivered through StandInCloud,
 * and tags are read from the shared channel after each change.
 */
package de.pridaren.werkself.mobile.android.push

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.urbanairship.PrivacyManager
import com.urbanairship.StandInCloud
import com.urbanairship.UAirship
import com.urbanairship.automation.InAppAutomation
import com.urbanairship.messagecenter.MessageCenter
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.account.Profile
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.consent.ConsentStatus
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.run.wifi
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import de.pridaren.werkself.mobile.android.util.resourceUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NotificationBroker as the app joins it: the app starts, the push SDK stand-in takes off. */
@RunWith(RobolectricTestRunner::class)
class NotificationBrokerTest {
    private val app = RuntimeEnvironment.getApplication() as Bayer04Application
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Consent as if the user answered: no longer pending, initialized with user interaction, and
     * only the "airship" service set to the given choice.
     */
    private fun consent(airship: Boolean) = app.consentRepository.run {
        pending = false
        updateStatus(ConsentStatus(initialized = true, userInteraction = true, acceptedServices = mapOf("airship" to airship)))
    }

    /** The push SDK took off with the app (TestBayer04Application creates the manifest's providers). */
    private fun start() {
        // NotificationBroker is one object for the process, and its stored push choice outlives the
        // app instances that other tests started in it.
        NotificationBroker.isPushEnabled = true
        // Clearing consent makes each test start without it, where push is off (see the first
        // test).
        app.consentRepository.clear()
        // Runs the queued main-looper tasks, so the effects of the clear are in place before the
        // test checks.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A getter, so each read sees the channel's current tags.
     */
    private val tags get() = UAirship.shared().channel.tags

    @Test
    fun theConsentStateSwitchesTheSdkFeatures() {
        start()
        val airship = UAirship.shared()
        // Without consent: push off, user notifications off, in-app automation paused.
        assertFalse(airship.privacyManager.isEnabled(PrivacyManager.Feature.PUSH))
        assertFalse(airship.pushManager.userNotificationsEnabled)
        assertTrue(InAppAutomation.shared().isPaused)

        consent(true)
        // Granting turns on all features NotificationBroker lists.
        assertTrue(airship.privacyManager.isEnabled(*NotificationBroker.privacyManagerFeatures))
        assertTrue(airship.pushManager.userNotificationsEnabled)
        assertFalse(InAppAutomation.shared().isPaused)

        // Withdrawing turns them off again and pauses in-app automation.
        consent(false)
        assertFalse(airship.privacyManager.isEnabled(PrivacyManager.Feature.MESSAGE_CENTER))
        assertFalse(airship.pushManager.userNotificationsEnabled)
        assertTrue(InAppAutomation.shared().isPaused)
    }

    @Test
    fun aGoalPushWithTheLoeweSoundIsPostedOnTheGoalsChannelWithThatSound() {
        start()
        consent(true)
        // deliverPush returns the posted notification's id, or null if nothing was posted, which
        // requireNotNull below turns into a failure.
        val id = StandInCloud.deliverPush("Tor!", channel = "Loewe", extras = mapOf("sound" to "loewe.mp3"))

        // From API 26 on the channel's sound is the one that plays.
        val notification = shadowOf(notificationManager).getNotification(requireNotNull(id))
        assertEquals("Loewe", notification.channelId)
        // The channel carries the goals name and the raw loewe resource as its sound.
        val channel = notificationManager.getNotificationChannel("Loewe")
        assertEquals(app.getString(R.string.notification_channel_goals), channel.name)
        assertEquals(app.resourceUri(R.raw.loewe), channel.sound)
    }

    @Test
    fun anInboxMessagesDeepLinkOpensTheMainScreenWithThatLink() {
        start()
        consent(true)
        StandInCloud.deliverInboxMessage("m1", "Heimspiel", "<p>Infos</p>", mapOf("DeepLink" to "hub://match/"))

        // Opening by id must start MainActivity with the message's DeepLink extra as the data, and
        // mark the message read.
        NotificationBroker.openInboxMessage(app, "m1")

        val started = shadowOf(app).nextStartedActivity
        assertEquals("de.pridaren.werkself.mobile.android.ui.MainActivity", started.component?.className)
        assertEquals("hub://match/", started.dataString)
        assertTrue(MessageCenter.shared().inbox.getMessage("m1")!!.isRead)
    }

    @Test
    fun theInboxListsOnlyMessagesForTheAppLanguage() {
        start()
        consent(true)
        // The locale extras differ in case: with the language set to EN, "EN" still matches, and
        // "all", which has no locale, is listed for any language.
        StandInCloud.deliverInboxMessage("de", "Hallo", "", mapOf("InboxLocale" to "de"))
        StandInCloud.deliverInboxMessage("en", "Hello", "", mapOf("InboxLocale" to "EN"))
        StandInCloud.deliverInboxMessage("all", "Hola", "")

        app.languageManager.setLanguage(Language.EN)
        val listed = NotificationBroker.getInboxMessages(null)

        val ids = (0 until listed.length()).map { listed.getJSONObject(it).getString("id") }.toSet()
        assertEquals(setOf("en", "all"), ids)
        // With ids de and en, the language filter still applies: only "en" is left, so one
        // message.
        assertEquals(1, NotificationBroker.getInboxMessages(listOf("de", "en")).length())
    }

    @Test
    fun theLanguageTagFollowsTheLanguageManager() {
        start()
        consent(true)

        app.languageManager.setLanguage(Language.DE)
        assertTrue("language_de" in tags)
        assertTrue("multilanguage" in tags)

        // A new language replaces the old language tag rather than adding one.
        app.languageManager.setLanguage(Language.ES)
        assertTrue("language_es" in tags)
        assertFalse("language_de" in tags)
    }

    @Test
    fun theArenaTagIsSetOnAWifiConnectionWhereTheProbeIsAnsweredAndClearedOtherwise() {
        start()
        consent(true)
        // Its own server, as the arena probe is answered by it; stopped in the finally block.
        val server = StandInServer().start().also { Routing.install(it) }
        // Sets whether the server answers as the arena network, changes the Wi-Fi state, then
        // waits up to 10 s real time for the tag to match the expected state and returns whether
        // it is set.
        fun wifi(connected: Boolean, arenaNetwork: Boolean = true): Boolean {
            server.arenaNetwork = arenaNetwork
            app.wifi(connected)
            // the probe runs on the detector's own thread
            val deadline = System.currentTimeMillis() + 10_000
            // The tag is expected exactly when connected and on the arena network.
            while (("user_in_bayarena" in tags) != (connected && arenaNetwork) && System.currentTimeMillis() < deadline) {
                idle()
                Thread.sleep(10)
            }
            return "user_in_bayarena" in tags
        }
        try {
            // Arena Wi-Fi sets the tag, other Wi-Fi clears it, arena again sets it, and
            // disconnecting clears it.
            assertTrue(wifi(connected = true))
            assertFalse(wifi(connected = true, arenaNetwork = false))
            assertTrue(wifi(connected = true))
            assertFalse(wifi(connected = false))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theLoginTagFollowsTheSignInState() {
        start()
        consent(true)

        // What the profile request does once the signed-in user passed the age check.
        NotificationBroker.applyProfile(Profile(JSONObject("""{"contact_id":"c1","email":"fan@example.org","contact":{"customer_group":["member"]}}""")))
        assertTrue("user_loggedin" in tags)
        assertTrue("group_member" in tags)

        // Sign-out swaps user_loggedin for user_loggedout and drops the group tag.
        app.accessTokenRepository.triggerSignOut()
        assertTrue("user_loggedout" in tags)
        assertFalse("user_loggedin" in tags)
        assertFalse("group_member" in tags)
    }
}
