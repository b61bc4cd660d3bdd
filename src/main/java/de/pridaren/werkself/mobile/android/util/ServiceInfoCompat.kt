/*
 * Gives the special-use foreground service type on API 34 and later, and 0 on older releases.
 */
package de.pridaren.werkself.mobile.android.util

import android.content.pm.ServiceInfo
import android.os.Build

object ServiceInfoCompat {
    val FOREGROUND_SERVICE_TYPE_SPECIAL_USE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
    } else {
        0
    }
}
