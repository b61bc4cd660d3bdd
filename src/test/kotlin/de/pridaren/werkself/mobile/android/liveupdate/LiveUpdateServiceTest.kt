package de.pridaren.werkself.mobile.android.liveupdate

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.urbanairship.StandInCloud
import com.urbanairship.liveupdate.LiveUpdateEvent
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.run.RecordingCanvas
import de.pridaren.werkself.mobile.android.run.customView
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.time.Duration.Companion.minutes

/**
 * The live-match notification on the stand-in server's data, whose match md-29 kicks off 30 minutes
 * before the server's anchor. The service is started with the intents the app sends (MainFragment's
 * START, the push live-update handler's UPDATE and END); its texts are read from the pictures its
 * views show.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCanvas::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveUpdateServiceTest {
    private val app = RuntimeEnvironment.getApplication() as Bayer04Application
    private lateinit var server: StandInServer
    private lateinit var service: ServiceController<LiveUpdateService>

    @After
    fun stop() {
        // Runs after every test, so each test must have called start, which sets both fields.
        service.destroy()
        server.stop()
    }

    /** Starts the stand-in server with md-29 kicked off [minutesAgo] minutes ago, then the service. */
    private fun start(minutesAgo: Long) {
        // the shown clock is the wall clock's minute since kickoff: begin early in a minute, so it stays
        val second = Instant.now().epochSecond % 60
        // Worked example: at second 45 this sleeps 15 s, so the test starts at second 0 and has at
        // least 30 s before the shown minute can change.
        if (second > 30) Thread.sleep((60 - second) * 1000)
        // Kickoff is the anchor minus 30 minutes, so it lands minutesAgo minutes before now. 30
        // puts kickoff half an hour back; -180 puts it three hours ahead.
        val anchor = Instant.now().truncatedTo(ChronoUnit.MINUTES).plus(Duration.ofMinutes(30 - minutesAgo))
        server = StandInServer(anchor = anchor).start().also { Routing.install(it) }
        // This must finish before the service is created, since the fetched settings go into the
        // app's settings cache.
        runBlocking { SettingsRepository(app, "http://127.0.0.1:${server.port}", app.languageManager).fetchSettings() }
        service = Robolectric.buildService(LiveUpdateService::class.java, LiveUpdateService.createStartIntent(app)).create()
        // Start id 1. settle goes on with 2, 3, and so on.
        service.startCommand(0, 1)
        // Either outcome ends the wait: the service stopped itself, or it posted its notification.
        settle { shadowOf(service.get()).isStoppedBySelf || posted() != null }
    }

    /** Runs the service commands the app started (as a device does) until [done]. */
    private fun settle(done: () -> Boolean) {
        // At most 20 s. settle never fails on its own; the asserts after it report what was
        // reached.
        val deadline = System.currentTimeMillis() + 20_000
        var startId = 1
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Every service start the app asked for reaches the same instance with a higher start
            // id, as on a device, so stopSelf(startId) sees which start came last.
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, ++startId) }
            Thread.sleep(50)
        }
    }

    /**
     * 2 is the id the service posts the live notification under.
     */
    private fun posted(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    /**
     * Throws when nothing is posted or the notification has no view of its own. The texts come in
     * the order they are drawn.
     */
    private fun texts(notification: Notification? = posted()): List<String> = RecordingCanvas.shownTexts(app.customView(notification!!)!!)

    @Test
    fun startWithAMatchInPlayPostsTheScoreboard_updateMergesAndEndRemovesIt() {
        start(minutesAgo = 30)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("LiveUpdates0924", notification.channelId)
        // md-29: Dortmund at home, the club's goal in minute 12
        assertEquals(listOf("BVB", "0:1", "31'", "B04", "12'", "Lukas Probe"), texts(notification))

        // True only while a live update runs for md-29. The payload's goals replace the shown
        // list.
        assertTrue(StandInCloud.deliverLiveUpdate("md-29", LiveUpdateEvent.UPDATE,
            """{"homeScore":1,"guestScore":1,"goals":[{"player":"Lukas Probe","minute":12,"b04":true,"ownGoal":false},{"player":"Finn Exempel","minute":31,"b04":false,"ownGoal":false}]}"""))
        settle { "1:1" in texts() }
        // The clock still follows the wall clock (31'). The goals are listed newest first.
        assertEquals(listOf("BVB", "1:1", "31'", "B04", "31'", "Finn Exempel", "12'", "Lukas Probe"), texts())

        assertTrue(StandInCloud.deliverLiveUpdate("md-29", LiveUpdateEvent.END, "{}"))
        settle { shadowOf(service.get()).isStoppedBySelf }
        // detached: it stays until the removal alarm goes off
        assertEquals("1:1", texts()[1])
        // a second end a minute later: the earlier removal stays due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // Start id 99 is the latest, so stopSelfId == 99 shows that this end was handled too.
        service.withIntent(LiveUpdateService.createEndIntent(app)).startCommand(0, 99)
        settle { shadowOf(service.get()).stopSelfId == 99 }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The second end left the alarm of the first one pending rather than cancelling it.
        assertFalse(shadowOf(alarms.peekNextScheduledAlarm()!!.operation).isCanceled)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(posted())
    }

    @Test
    fun outsideTheMatchWindowNothingIsPostedAndTheServiceStops() {
        // Kickoff is three hours ahead.
        start(minutesAgo = -3 * 60)
        assertNull(posted())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun theClockRunsInEachHalfAndHoldsAtBreaks() = runBlocking {
        start(minutesAgo = 30)
        // The service is driven directly with copies of this data, so each clock state is checked
        // without waiting for real time.
        val matchData = service.get().fetchMatchData()!!
        val kickoff = matchData.liveMatch.kickoff!!
        // First half ended at minute 47, second began at 62. With overtimeStartedAt set, the
        // second half ended at 110.
        fun stateAt(minutes: Int, overtimeStartedAt: Int? = null): String {
            service.get().notify(matchData.copy(
                timestamp = kickoff + minutes.minutes,
                liveMatch = matchData.liveMatch.copy(
                    isMatchRunning = true, firstHalfEndedAt = kickoff + 47.minutes,
                    secondHalfStartedAt = kickoff + 62.minutes,
                    secondHalfEndedAt = overtimeStartedAt?.let { kickoff + 110.minutes },
                    overtimeStartedAt = overtimeStartedAt?.let { kickoff + it.minutes },
                ),
            ))
            return texts()[2]
        }
        // Minute m of play shows m+1. Past 45 it shows added time: 46 gives 45'+2.
        assertEquals(listOf("1'", "45'", "45'+2"), listOf(stateAt(0), stateAt(44), stateAt(46)))
        // From 47 to 62 the clock holds at the break.
        assertEquals("Half time", stateAt(50))
        // The second half counts from 46' at minute 62: 106 gives 90', and 109 gives 90'+3.
        assertEquals(listOf("46'", "90'", "90'+3"), listOf(stateAt(62), stateAt(106), stateAt(109)))
        // extra time's 30 minutes count on from 91; its added time shows after 120
        assertEquals(listOf("91'", "120'", "120'+1"), listOf(stateAt(115, 115), stateAt(144, 115), stateAt(145, 115)))
    }
}
