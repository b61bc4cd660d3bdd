/*
 * Exposes geofencing.introductionPending, re-read only each time the LiveData gains an active
 * observer.
 */
package de.pridaren.werkself.mobile.android.push.location

import androidx.lifecycle.LiveData

class GeofencingIntroductionPendingLiveData(val geofencing: Geofencing)
    : LiveData<Boolean>() {

    override fun onActive() {
        super.onActive()
        this.value = geofencing.introductionPending
    }
}
