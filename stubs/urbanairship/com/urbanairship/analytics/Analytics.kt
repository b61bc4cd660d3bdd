// Stand-in for the push SDK's Analytics: a small working replacement, written from the app's
// calls. No events leave the device; a tracked screen is logged while analytics may run.
package com.urbanairship.analytics

import android.util.Log
import com.urbanairship.PrivacyManager

class Analytics internal constructor(
    private val privacyManager: PrivacyManager,
    private val enabled: Boolean,
) {
    fun trackScreen(screen: String?) {
        if (enabled && privacyManager.isEnabled(PrivacyManager.Feature.ANALYTICS)) {
            Log.d("Analytics", "screen: $screen")
        }
    }
}
