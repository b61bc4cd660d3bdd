package de.pridaren.werkself.mobile.android.util

import android.util.Log
import de.pridaren.werkself.mobile.android.appframe.Stage

private const val DEVELOPMENT_LOG_TAG = "DevelopmentLog"

/**
 * Invokes the [messageProvider] and logs the message to the logcat as a debug message but only if the application stage
 * is preproduction, i.e. not production.
 */
fun debug(messageProvider: () -> String) {
    // The provider is not invoked in production, so building the message costs nothing there.
    if (Stage.CURRENT.isPreProduction) {
        Log.d(DEVELOPMENT_LOG_TAG, messageProvider())
    }
}
