package de.pridaren.werkself.mobile.android.webext

/**
 * Log tag shared by the bridge's top-level helpers in this package.
 */
internal const val TAG = "JsNativeBridge"
