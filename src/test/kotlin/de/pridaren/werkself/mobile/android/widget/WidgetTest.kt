package de.pridaren.werkself.mobile.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.api.repository.SettingsRepository
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInData
import de.pridaren.werkself.mobile.android.standin.StandInServer
import de.pridaren.werkself.mobile.android.widget.RepositoryHolder.Companion.widgetRepositoryHolder
import de.pridaren.werkself.mobile.android.widget.model.StandingsData
import de.pridaren.werkself.mobile.android.widget.schedule.ScheduleWidget
import de.pridaren.werkself.mobile.android.widget.schedule.ScheduleWidgetProvider
import de.pridaren.werkself.mobile.android.widget.table.TableWidgetProvider
import de.pridaren.werkself.mobile.android.widget.table.TableWidgetUpdater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Instant

/**
 * The widgets as their update work draws them. The app's DataStores and repository holder are
 * process singletons, so this runs in its own sandbox (the instrumented package sets it apart),
 * its cases in order: nothing cached first. The logos are decoded as on a device (native graphics).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["de.pridaren.werkself.mobile.android.widget"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication() as Bayer04Application
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * Widget ids are counted from 1 across the test.
     */
    private var placed = 0

    private fun place(provider: Class<*>, width: Float, height: Float): Int {
        // Binding is refused unless allowed first.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        // A single size is given, so the layout is picked from it; sizes are in dp.
        val options = Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width, height))) }
        manager.bindAppWidgetIdIfAllowed(++placed, ComponentName(app, provider), options)
        return placed
    }

    private fun shown(widget: Int, id: Int): List<View> {
        val views = mutableListOf<View>()
        fun walk(view: View) {
            // Invisible subtrees are skipped, so hidden alternative layouts do not count.
            if (view.visibility != View.VISIBLE) return
            if (view.id == id) views += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(shadowOf(manager).getViewFor(widget))
        return views
    }

    private fun texts(widget: Int, id: Int) = shown(widget, id).map { (it as TextView).text.toString() }

    private fun tap(widget: Int, id: Int, index: Int = 0): String? {
        shown(widget, id)[index].performClick()
        // Returns the data URI of the activity the click started.
        return shadowOf(app).nextStartedActivity.dataString
    }

    @Test
    fun widgetsShowTheStandInServersDataAndOpenTheApp() = runBlocking {
        // 69 dp plus 28 per row: 153 dp gives three rows, and the wide one at 97 dp gives one.
        val narrow = place(TableWidgetProvider::class.java, 200f, 69f + 3 * 28)
        val wide = place(TableWidgetProvider::class.java, 320f, 69f + 28)
        // 72 + 73 + 2 × 36 = 217 dp, which gives three match rows.
        val schedule = place(ScheduleWidgetProvider::class.java, 320f, 72f + 73 + 2 * 36)
        val standingsRepository = app.widgetRepositoryHolder.standingsRepository
        val scheduleWidget = ScheduleWidget(app, manager, ScheduleWidgetProvider.getComponentName(app))

        // the settings' address is hidden and nothing is cached: both show their error view
        TableWidgetUpdater(app).update(Instant.now(), standingsRepository.fetchRecentStandings()?.value)
        scheduleWidget.update()
        // Each of the three widgets shows exactly one error view.
        assertEquals(listOf(1, 1, 1), listOf(narrow, wide, schedule).map { shown(it, R.id.error).size })

        // the match of md-29 kicked off a minute ago
        val data = StandInData.load().let { data ->
            data.copy(matches = data.matches.map { if (it.matchDayId == "md-29") it.copy(kickoffMinutes = -1) else it })
        }
        val server = StandInServer(data).start()
        Routing.install(server)
        try {
            SettingsRepository(app, "http://127.0.0.1:${server.port}", app.languageManager).fetchSettings()
            val standings = standingsRepository.fetchRecentStandings()!!.value
            val table = TableWidgetUpdater(app)

            // rows by height, the window around the home team clamped at the top; short names when wide
            table.update(Instant.now(), standings)
            // Narrow rows show abbreviations only; the home team is first, so the window is the
            // top three.
            assertEquals(listOf("B04", "FCB", "BVB"), texts(narrow, R.id.abbreviation))
            assertEquals(emptyList<String>(), texts(narrow, R.id.shortName))
            assertEquals(listOf("Leverkusen"), texts(wide, R.id.shortName))
            assertEquals("hub://redirect/competition-table/bl-2025", tap(narrow, R.id.tableWidget))

            // the home team last: clamped at the bottom; in the middle: centred
            fun order(vararg teams: Int) = StandingsData(standings.settings, ArrayList(teams.map { standings.standings[it] }))
            table.update(Instant.now(), order(4, 3, 2, 1, 0))
            assertEquals(listOf("BVB", "FCB", "B04"), texts(narrow, R.id.abbreviation))
            // The home team (index 0) is placed third of five here, so one neighbour is shown
            // above it and one below.
            table.update(Instant.now(), order(1, 2, 0, 3, 4))
            assertEquals(listOf("BVB", "B04", "SVW"), texts(narrow, R.id.abbreviation))

            // the pivot is the live match, between the last and the next one
            scheduleWidget.update()
            // Three matches: the last one (2:1), the live one (0:0) and the next one, with no
            // score yet.
            assertEquals(listOf("2", "0", "-"), texts(schedule, R.id.home_score))
            assertEquals(listOf("1", "0", "-"), texts(schedule, R.id.visitor_score))
            assertEquals(listOf("1st half"), texts(schedule, R.id.phase))
            // Row 1 is the live match, and tapping it opens that match.
            assertEquals("hub://match/md-29", tap(schedule, R.id.root, 1))
        } finally {
            server.stop()
        }
    }
}
