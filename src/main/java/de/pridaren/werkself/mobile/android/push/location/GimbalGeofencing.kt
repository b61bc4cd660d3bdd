/*
 * Drives a location-based geofencing feature from persisted state: consent, an initialized flag,
 * and the last seen set of granted location permissions. An activity registers it through monitor.
 * After that, every resume and every consent change re-runs adaptMonitoringStateToEnvironment,
 * which stops or starts monitoring and raises the settings prompt when permissions changed.
 * Permission checks and requests go to locationPermissionManager, and report turns the state into
 * JSON. Here isStarted is fixed to false and stop only logs.
 */
package de.pridaren.werkself.mobile.android.push.location

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import de.pridaren.werkself.mobile.android.appframe.asBayer04
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.util.booleanLiveData
import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.strings

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * **Deactivated** interface to the Gimbal geo-fencing library.
 */
@Deprecated("Gimbal is stripped from the project. This code is maintained as a reference for future replacement of Gimbal.")
class GimbalGeofencing(
    app: Application
) : Geofencing(app), LifecycleObserver {

    private val sharedPreferences = app.getSharedPreferences("gimbalGeofencing.xml", Context.MODE_PRIVATE)

    /**
     * Becomes true on the first permission request and false again on reset; until then the
     * permission level stays PENDING.
     */
    private var initialized: Boolean by sharedPreferences.boolean("initialized")
    private var lastKnownPermissions: Set<String>? by sharedPreferences.strings("lastKnownPermissions")
    override var userIsAwareOfFeature: Boolean by sharedPreferences.boolean("introductionPending")

    private val mainHandler = app.asBayer04.mainHandler

    override val showSettingsPendingLiveData: MutableLiveData<Boolean> =
            sharedPreferences.booleanLiveData("showSettingsPending")

    override val isStarted: Boolean get() = false
    val isEnabled: Boolean get() = consented && initialized

    fun log(msg: String, vararg parameters: Any?) {
        // Parameters follow msg directly and are comma-separated, so log("a", 1, 2) logs "a1, 2".
        Log.d("GimbalGeofencing", parameters.joinToString(prefix = msg))
    }

    override fun stop() {
        log("Stopping Gimbal (currently started: $isStarted)")
    }

    override fun reset() {
        if (isStarted) stop()
        initialized = false
        lastKnownPermissions = null
    }

    override var consented
        get() = super.consented
        set(value) {
            super.consented = value
            // The re-evaluation is posted, not called, so it runs on the main thread after the new
            // value is stored.
            mainHandler.post { adaptMonitoringStateToEnvironment() }
        }

    /**
     * initialized is checked first, so granted permissions still read as PENDING before the first
     * request; background is checked before foreground because it is the higher level.
     */
    override val currentLocationPermissionLevel: LocationPermissionLevel get() = when {
        !initialized -> LocationPermissionLevel.PENDING
        locationPermissionManager.isBackgroundPermissionGranted -> LocationPermissionLevel.BACKGROUND_PERMISSION
        locationPermissionManager.isForegroundPermissionGranted -> LocationPermissionLevel.FOREGROUND_PERMISSION
        else -> LocationPermissionLevel.DENIED
    }

    override fun requestNextLocationPermission(activity: FragmentActivity,
                                               activityResultLauncher: ActivityResultLauncher<String>) {
        // These are set before delegating, so the level leaves PENDING and introductionPending
        // turns false whatever the user answers.
        initialized = true
        userIsAwareOfFeature = true
        locationPermissionManager.requestNextLocationPermission(activity, activityResultLauncher)
    }

    override fun monitor(activity: FragmentActivity) {
        // From then on each ON_RESUME of that activity calls adaptMonitoringStateToEnvironment.
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    override fun adaptMonitoringStateToEnvironment() {
        val isForegroundPermissionGranted = locationPermissionManager.isForegroundPermissionGranted

        if (!isEnabled || !isForegroundPermissionGranted) {
            stop()
        } else {
            start()
        }

        // Ask the user to review the settings when previously known permissions changed.
        if (isEnabled) {
            val newPermissions = determineCurrentPermissions()
            val lastKnown = lastKnownPermissions
            // If the stored set is {foreground} and the current set is {foreground, background},
            // the new set is stored and the prompt is raised; if nothing was stored, the set is
            // only stored.
            if (lastKnown != newPermissions) {
                lastKnownPermissions = newPermissions
                lastKnown?.let { showSettingsPendingLiveData.value = true }
            }
        }
    }

    override fun report() = JSONObject().apply {
        put("consented", consented)
        put("initialized", initialized)
        put("gimbal started", isStarted)
        put("permission state", currentLocationPermissionLevel.webAppState)
    }

    /**
     * Called after a permission request.
     * Stores the current location permissions while enabled, clears them otherwise.
     */
    override fun onRequestPermissionResult(permissionRequestSucceeded: Boolean) {
        if (isEnabled) {
            // Storing the set here keeps the next resume from treating the change made by this
            // request as one to prompt about.
            lastKnownPermissions = determineCurrentPermissions()
        } else {
            lastKnownPermissions = null
        }
    }

    private fun determineCurrentPermissions() = setOfNotNull(
            "foreground".takeIf { locationPermissionManager.isForegroundPermissionGranted },
            "background".takeIf { locationPermissionManager.isBackgroundPermissionGranted }
    )

    override val introductionPending: Boolean
        get() {
            // The introduction is due only if the first app start was more than 10 minutes ago, or
            // 1 minute on DEV; a first start 5 minutes ago outside DEV gives false.
            val launchedLongAgo = app.asBayer04.preferences.firstAppStartTime < System.currentTimeMillis() -
                    TimeUnit.MINUTES.toMillis(if (Stage.CURRENT == Stage.DEV) 1L else 10L)
            return !userIsAwareOfFeature && consented && launchedLongAgo
        }

}
