package de.pridaren.werkself.mobile.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences

import de.pridaren.werkself.mobile.android.widget.schedule.ScheduleWidgetProvider
import de.pridaren.werkself.mobile.android.widget.table.TableWidgetProvider

/**
 * A tracker which reports when home screen widgets were installed and uninstalled.
 *
 * @param context The widget context to get the [AppWidgetManager] from.
 */
class WidgetInstallationTracker(context: Context) {

    private val applicationContext = context.applicationContext
    private val appWidgetManager = AppWidgetManager.getInstance(applicationContext)

    private val widgetIdentifiers = listOf(
        TableWidgetProvider.getComponentName(context) to "Bayer04TableWidget_Android",
        ScheduleWidgetProvider.getComponentName(context) to "Bayer04GamesPlanWidget_Android"
    )

    private val sharedPreferences = applicationContext.getSharedPreferences("widgets.prefs", Context.MODE_PRIVATE)

    /**
     * Reports changes in the installation status of widgets with the supplied function.
     */
    suspend fun updateAndReport(report: suspend (identifier: String, installed: Boolean) -> Unit) {
        // Build a list of changes
        val widgetsWhichWereRemoved = LinkedHashSet<String>()
        val widgetsWhichWereAdded = LinkedHashSet<String>()

        // The stored flag is compared with the live state of each widget, so only transitions are
        // reported; a widget seen for the first time counts as added only if it currently has
        // instances.
        widgetIdentifiers.forEach { (componentName, identifier) ->
            val widgetEnabled = appWidgetManager.getAppWidgetIds(componentName).isNotEmpty()
            // A missing entry reads as false, so an absent widget with no stored entry produces no
            // report.
            val preferenceEnabled = sharedPreferences.getBoolean(identifier, false)

            if (widgetEnabled != preferenceEnabled) {
                if (preferenceEnabled) {
                    widgetsWhichWereRemoved += identifier
                } else {
                    widgetsWhichWereAdded += identifier
                }
            }
        }

        // Check if any changes are discovered
        if (widgetsWhichWereRemoved.isEmpty() && widgetsWhichWereAdded.isEmpty()) {
            // Returning here avoids writing the preferences when nothing changed.
            return
        }

        // Apply all changes
        val editor = sharedPreferences.edit()

        // Removals are reported before additions, each in the order of the widget list.
        widgetsWhichWereRemoved.forEach { identifier ->
            report(identifier, false)
            // Each flag is committed, on disk at once, after its report returns, so a report that
            // throws leaves its change, and only its and later ones, to be found again next call.
            editor.putBoolean(identifier, false).commit()
        }

        widgetsWhichWereAdded.forEach { identifier ->
            report(identifier, true)
            editor.putBoolean(identifier, true).commit()
        }
    }
}
