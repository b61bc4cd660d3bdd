/*
 * Sends a "userPreferencesChanged" notification to the web app without a params argument.
 */
package de.pridaren.werkself.mobile.android.webext

class UserPreferencesChangedNotification {
  fun submit(jsNativeBridge: JsNativeBridge) {
    jsNativeBridge.sendNotification("userPreferencesChanged")
  }
}
