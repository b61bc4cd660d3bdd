/*
 * Turns on all StrictMode VM and thread checks on pre-production builds with
 * BuildConfig.STRICT_MODE set. Each violation goes to tracking.trackError on one background
 * thread. The policies are installed in init, so constructing the class is enough.
 */
package de.pridaren.werkself.mobile.android.appframe

import android.os.Build
import android.os.StrictMode
import de.pridaren.werkself.mobile.android.BuildConfig
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService

class Bayer04StrictMode(private val tracking: Tracking) {
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    init {
        if (Stage.CURRENT.isPreProduction && BuildConfig.STRICT_MODE) {
            // penaltyListener exists only from API 28, so older devices get no policy at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                StrictMode.setVmPolicy(
                    StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .penaltyListener(executor, tracking::trackError)
                        .build()
                )
                StrictMode.setThreadPolicy(
                    StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .penaltyListener(executor, tracking::trackError)
                        .build()
                )
            }
        }
    }

}
