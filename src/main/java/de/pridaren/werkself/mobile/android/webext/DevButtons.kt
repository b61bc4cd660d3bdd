/*
 * Sends the web app, once and only in pre-production stages, the buttons of its developer menu,
 * each naming a native function and sometimes its params. Sending happens at construction, so
 * creating an instance is what publishes the menu.
 */
package de.pridaren.werkself.mobile.android.webext

import de.pridaren.werkself.mobile.android.appframe.Stage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands the web app the buttons of its developer menu, one per native dev function; outside the
 * pre-production stages there is no such menu.
 */
class DevButtons(jsNativeBridge: JsNativeBridge) {
    /**
     * Two entries may call one function with different params, as the start delay on and off
     * buttons do with enabled true and false.
     */
    private val buttons = listOf(
        DevDataButton("Show version", "devShowVersion"),
        DevDataButton("Show build config", "devShowBuildConfig"),
        DevDataButton("Determine Airship id", "devDetermineAirshipId"),
        DevDataButton("Airship channel tags", "devAirshipChannelTags"),
        DevDataButton("Reset consent", "devResetConsent"),
        DevDataButton("Reset teaching", "devResetTeaching"),
        DevDataButton("Refresh token", "devRefreshToken"),
        DevDataButton("Encrypted preferences unusable", "devEncryptedSharedPreferencesUnusable"),
        DevDataButton("Start delay on", "devDebugStartDelay", JSONObject().put("enabled", true)),
        DevDataButton("Start delay off", "devDebugStartDelay", JSONObject().put("enabled", false)),
        DevDataButton("Interchange test", "devInterchangeableTest", JSONObject().put("test", "devInterchangeableTest")),
        DevDataButton("AAC test radio", "devRadioAAC"),
    )

    init {
        if (Stage.CURRENT.isPreProduction) {
            // The JSON array keeps the list's order, holding what build() returns for each button
            // under "buttons".
            jsNativeBridge.sendNotification("devButtons", JSONObject().put("buttons", JSONArray(buttons.map { it.build() })))
        }
    }
}
