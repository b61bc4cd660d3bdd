package de.pridaren.werkself.mobile.android.util

import android.os.Build

/**
 * This wraps the SDK check so that call sites read as isAtLeast(VERSION_CODES.X).
 */
object AndroidVersion {

    /** Whether the device runs [sdkInt] or a newer Android version. */
    fun isAtLeast(sdkInt: Int): Boolean = Build.VERSION.SDK_INT >= sdkInt
}
