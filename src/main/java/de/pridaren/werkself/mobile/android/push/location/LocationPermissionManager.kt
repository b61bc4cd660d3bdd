/*
 * Picks a location permission checker by API level and reports whether fine location is granted;
 * in the base class, background access counts as granted exactly when foreground access is.
 * Requesting the next permission launches the runtime request for fine location, or opens the
 * app's system settings page once that is granted. Repeated calls therefore move the user forward
 * one step at a time.
 */
package de.pridaren.werkself.mobile.android.push.location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.provider.Settings

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Q and later get the Api29 subclass; older versions use the base class.
 */
fun Context.createLocationPermissionManager() = if (SDK_INT >= VERSION_CODES.Q)
    Api29LocationPermissionManager(this)
else
    LocationPermissionManager(this)

open class LocationPermissionManager(context: Context) {

    // Only the application context is kept, so the manager holds no reference to the passed
    // activity or context.
    protected val context = context.applicationContext

    // Below Q there is no separate background location permission, so fine location alone counts
    // as background access.
    open val isBackgroundPermissionGranted get() = isForegroundPermissionGranted
    open val isForegroundPermissionGranted
        get() = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context, ACCESS_FINE_LOCATION)


    /**
     * Requests [ACCESS_FINE_LOCATION] if it is not granted yet, otherwise
     * opens the app settings, where the user can grant further location permissions.
     *
     * @param launcher
     *  must be created **before `onCreate()`**, in order to comply with https://developer.android.com/training/permissions/requesting#kts
     */
    open fun requestNextLocationPermission(
            activity: FragmentActivity,
            launcher: ActivityResultLauncher<String>
    ) {
        if (!isForegroundPermissionGranted) {
            launcher.launch(ACCESS_FINE_LOCATION)
        } else {
            openSystemAppSettings(activity)
        }
    }

    open fun openSystemAppSettings(activity: FragmentActivity) {
        // The package URI opens the settings screen on this app's own details page.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
    }

}
