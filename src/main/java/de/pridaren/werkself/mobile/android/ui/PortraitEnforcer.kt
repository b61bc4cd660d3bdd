package de.pridaren.werkself.mobile.android.ui

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.pridaren.werkself.mobile.android.R

/**
 * Force portrait orientation on predefined devices.
 *
 */
class PortraitEnforcer(private val activity: AppCompatActivity) {
    /**
     * Whether this enforcer is active or not. If both this is set and the system is also set,
     * portrait orientation will be enforced.
     */
    var enabled: Boolean = true
        set(value) {
            // Equal values return early, so repeated assignments never touch the requested
            // orientation.
            if (field != value) {
                field = value

                // Before ON_CREATE the value is only stored; the ON_CREATE observer applies it
                // later.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    updateEnforcement()
                }
            }
        }

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    updateEnforcement()
                }

                else -> {
                    // no-op
                }
            }
        })

        enabled = true
    }

    private fun updateEnforcement() {
        // Portrait only when this flag and the portraitDevice resource are both true; otherwise
        // the sensor decides, which also lifts an earlier portrait lock.
        activity.requestedOrientation = if (enabled && activity.resources.getBoolean(R.bool.portraitDevice)) {
            SCREEN_ORIENTATION_PORTRAIT
        } else {
            SCREEN_ORIENTATION_SENSOR
        }
    }
}
