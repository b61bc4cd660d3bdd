package de.pridaren.werkself.mobile.android.webext

/**
 * The bridge's own part of "appReady", run once the web app has said it is ready to take
 * requests.
 */
internal suspend fun JsNativeBridge.onWebAppReady() {
    // Widget installations are tracked here, after the web app has said it can take requests.
    trackWidgetInstallations()
}
