/*
 * Ties the table widget's lifecycle to TableWidgetUpdateWorkManager. Update and enable broadcasts
 * restart the scheduled updates, and disabling stops them. An options change restarts them with
 * reload set, and the companion supplies the widget's ComponentName.
 */
package de.pridaren.werkself.mobile.android.widget.table

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.util.Log

class TableWidgetProvider : AppWidgetProvider() {

    private val tableWidgetUpdateWorkManager = TableWidgetUpdateWorkManager()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate ${appWidgetIds.contentToString()}, restarting updates")
        tableWidgetUpdateWorkManager.enable(context)
    }

    override fun onEnabled(context: Context) {
        Log.d(TAG, "onEnabled, starting updates")
        tableWidgetUpdateWorkManager.enable(context)
    }

    /**
     * Android sends onDisabled when the last instance of this widget is removed, so the updates
     * stop only once no table widget is left.
     */
    override fun onDisabled(context: Context) {
        tableWidgetUpdateWorkManager.disable(context)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Log.d(TAG, "onAppWidgetOptionsChanged $appWidgetId, restarting updates")
        // Only this callback passes reload = true; onUpdate and onEnabled call enable without it.
        tableWidgetUpdateWorkManager.enable(context, reload = true)
    }

    companion object {

        val TAG: String
            get() = "TableWidgetProvider"

        /**
         * The ComponentName pairs the context's package with this provider class.
         */
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context, TableWidgetProvider::class.java)
        }

    }

}
