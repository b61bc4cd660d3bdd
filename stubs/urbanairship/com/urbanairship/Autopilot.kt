// Stand-in for the push SDK's Autopilot: a small working replacement, written from the app's calls.
// The app subclasses it and names the subclass in the manifest meta-data `com.urbanairship.autopilot`;
// StandInTakeoffProvider instantiates it at app start.
package com.urbanairship

import android.content.Context

abstract class Autopilot {

    /** Called once takeoff is done, with the ready instance. */
    open fun onAirshipReady(airship: UAirship) {}

    /** The options takeoff uses; null means the defaults. */
    open fun createAirshipConfigOptions(context: Context): AirshipConfigOptions? = null
}
