/*
 * Base for geofencing backends. Its defaults describe an unavailable feature: the permission level
 * is UNAVAILABLE, it is never started, start reports failure, permission requests only log a
 * warning, and report explains the absence. DummyGeofencing keeps all of these defaults unchanged.
 */
package de.pridaren.werkself.mobile.android.push.location

import android.app.Application
import android.util.Log

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData

import de.pridaren.werkself.mobile.android.util.log

import org.json.JSONObject

abstract class Geofencing(
    protected val app: Application
) {

    companion object {
        const val DEEP_LINK_SETTINGS = "hub://profile/settings"
    }

    open val showSettingsPendingLiveData : MutableLiveData<Boolean> = MutableLiveData(false)

    open var consented : Boolean = false

    open val isStarted : Boolean get() = false

    /**
     * Created once, at construction, through the application's createLocationPermissionManager.
     */
    protected val locationPermissionManager = app.createLocationPermissionManager()

    open val currentLocationPermissionLevel
        get() = LocationPermissionLevel.UNAVAILABLE

    open var userIsAwareOfFeature : Boolean = false

    open val introductionPending : Boolean = false

    open fun reset() { }

    open fun requestNextLocationPermission(
        activity: FragmentActivity,
        activityResultLauncher: ActivityResultLauncher<String>
    ) {
        log("Request background location permission unsupported", null, Log.WARN)
    }

    open fun onRequestPermissionResult(permissionRequestSucceeded: Boolean) { }

    open fun monitor(activity: FragmentActivity) { }

    open fun stop() { }

    open fun start(callback: (Boolean) -> Unit = {}) {
        // The callback runs at once on the caller's thread with false, signalling that monitoring
        // did not start.
        callback(false)
    }

    /**
     * Builds a new object holding a single msg entry on each call.
     */
    open fun report(): JSONObject {
        return JSONObject().apply {
            put("msg", "Gimbal geofencing not available")
        }
    }

    open fun adaptMonitoringStateToEnvironment() { }
}
