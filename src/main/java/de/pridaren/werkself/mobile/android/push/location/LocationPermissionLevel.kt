/*
 * Maps each location permission level to the state string reported to the web app, with null for
 * UNAVAILABLE.
 */
package de.pridaren.werkself.mobile.android.push.location

enum class LocationPermissionLevel(
        val webAppState: String?,
        meansEnabled: Boolean = false
) {
    UNAVAILABLE(null),
    PENDING("notDetermined"),
    DENIED("notAllowed"),
    FOREGROUND_PERMISSION("authorizedWhenInUse", true),
    BACKGROUND_PERMISSION("authorizedAlways", true)
}
