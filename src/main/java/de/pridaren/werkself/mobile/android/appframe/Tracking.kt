package de.pridaren.werkself.mobile.android.appframe

import android.util.Log
import de.pridaren.werkself.mobile.android.util.TAG

/** Interface with methods for tracking specific events. Recorded locally on device. */
interface Tracking {
    /** Record an event only identified by its tag. */
    fun track(tag: String) {
        // Events go to the system log at info level under this object's tag.
        Log.i(TAG, tag)
    }

    /** Record that a [throwable] was handled. */
    fun trackError(throwable: Throwable) {
        Log.w(TAG, "handledError", throwable)
    }
}
