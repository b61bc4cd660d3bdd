/*
 * Location permission handling for API 29 and up, where background location is a separate
 * permission that is asked for after fine location.
 */
package de.pridaren.werkself.mobile.android.push.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class Api29LocationPermissionManager(context: Context) : LocationPermissionManager(context) {

    /**
     * Evaluated on every read, so it reflects changes the user makes in system settings.
     */
    override val isBackgroundPermissionGranted: Boolean
        get() = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    override fun requestNextLocationPermission(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<String>) {

        // Asks for one permission per call. Fine location comes first. Background location is
        // requested only while a rationale should be shown. Otherwise, including when both
        // permissions are already granted, the app's system settings are opened.
        if (!isForegroundPermissionGranted) {
            // Request FINE LOCATION permission first
            launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        else if (       !isBackgroundPermissionGranted
                && ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            launcher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        else {
            openSystemAppSettings(activity)
        }
    }
}
