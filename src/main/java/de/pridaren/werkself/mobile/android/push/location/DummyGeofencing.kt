package de.pridaren.werkself.mobile.android.push.location

import android.app.Application

/**
 * A dummy geofencing implementation that does nothing
 */
class DummyGeofencing(app: Application) : Geofencing(app)
