@file:JvmName("LocationPermissionManagerKt")

package de.pridaren.werkself.mobile.android.push.location

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES

/**
 * From API 29 (Android 10) on, background location is a separate permission and needs its own
 * manager.
 */
fun Context.createLocationPermissionManager() = if (SDK_INT >= VERSION_CODES.Q)
    Api29LocationPermissionManager(this)
else
    LocationPermissionManager(this)
