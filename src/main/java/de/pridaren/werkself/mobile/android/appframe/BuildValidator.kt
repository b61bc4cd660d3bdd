/*
 * On stages other than LIVE, closes the given activity with a toast once a fixed expiry moment has
 * passed; the check runs again on each lifecycle event of the activity.
 */
package de.pridaren.werkself.mobile.android.appframe

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import de.pridaren.werkself.mobile.android.R
import java.util.concurrent.TimeUnit

class BuildValidator(private val activity: AppCompatActivity) {
    init {
        // Non-live builds stop working after this moment
        val expireDate = TimeUnit.DAYS.toMillis(90) + 1747731633919L

        if (Stage.CURRENT != Stage.LIVE)
            activity.lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    // Skips the check while the activity is already being destroyed.
                    if (event == Lifecycle.Event.ON_DESTROY)
                        return

                    if (expireDate < System.currentTimeMillis()) {
                        Toast.makeText(activity, R.string.demo_expired, Toast.LENGTH_SHORT).show()
                        activity.finishAndRemoveTask()
                    }
                }
            })
    }
}
