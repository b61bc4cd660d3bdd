/*
 * Reports widget installs and uninstalls to the web app as "trackActivity" requests, one for each
 * id and state that the tracker passes to its callback.
 */
package de.pridaren.werkself.mobile.android.webext

import de.pridaren.werkself.mobile.android.widget.WidgetInstallationTracker
import org.json.JSONObject

internal suspend fun JsNativeBridge.trackWidgetInstallations() {
    val tracker = WidgetInstallationTracker(activity)
    tracker.updateAndReport { id, installed ->
        sendRequest("trackActivity", JSONObject().apply {
            put("type", if (installed) "WidgetInstall" else "WidgetUninstall")
            put("id", id)
        })
    }
}
