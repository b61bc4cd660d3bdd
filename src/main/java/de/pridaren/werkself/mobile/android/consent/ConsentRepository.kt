/*
 * Keeps the consent state in private shared preferences: a pending flag and the set of consented
 * service keys. updateStatus writes the set from a ConsentStatus, and isServiceEnabled reads it,
 * answering false while pending. A single listener attached through attachNotificationBroker gets
 * the current isAirshipConsented value at once and again from the delegate's change block.
 */
package de.pridaren.werkself.mobile.android.consent

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.booleanLiveData
import de.pridaren.werkself.mobile.android.util.strings

typealias ConsentedServices = Set<String>?

class ConsentRepository(context: Context) {

    companion object {
        const val FILE_NAME = "consent.prefs"

        val TAG = ConsentRepository::class.java.simpleName

        const val PREF_PENDING = "pending"
        const val PREF_CONSENTED_SERVICES = "consented"
    }

    // The application context avoids tying the preferences to a shorter-lived context.
    private val sharedPreferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    // Defaults to true, so with no stored value every service is disabled.
    var pending: Boolean by sharedPreferences.boolean(PREF_PENDING, true)

    val pendingLiveData: LiveData<Boolean> = sharedPreferences.booleanLiveData(PREF_PENDING, true)

    // If null -> no info about consent, wait for user decision.
    // If empty -> no consented services, do not activate any third party.
    var consentedServices: Set<String>? by sharedPreferences.strings(PREF_CONSENTED_SERVICES) {
        // Runs as the strings delegate's change block and pushes the recomputed value to the
        // attached listener, if there is one.
        this.airshipConsentedListener?.let {
            notify(it)
        }
    }
        // Only clear and updateStatus write this value.
        private set

    var airshipConsentedListener: ((Boolean) -> Unit)? = null

    fun isServiceEnabled(service: String): Boolean = when {
        // Pending wins over the stored set. With pending false and the set {"airship"}, "airship"
        // gives true, any other key gives false, and a null set gives false.
        pending -> false
        else -> consentedServices?.contains(service) ?: false
    }

    fun isAirshipConsented(): Boolean = isServiceEnabled("airship")

    fun clear() {
        // Returns to the state of having no decision yet.
        pending = true
        consentedServices = null
    }

    fun updateStatus(consentStatus: ConsentStatus) {
        // This is ignored while pending is true or the status is not initialized, so pending must
        // first be set false through its public setter. Accepted {"airship" to true, "maps" to
        // false} becomes {"airship"}, and an empty map stores an empty set.
        if (!pending && consentStatus.initialized) {
            consentedServices = consentStatus.acceptedServices.mapNotNull { (key, value) ->
                when {
                    value -> key
                    else -> null
                }
            }.toSet()
        }
    }

    fun attachNotificationBroker(airshipConsentedListener: (Boolean) -> Unit) {
        this.airshipConsentedListener = airshipConsentedListener
        // The new listener gets the current value immediately, without waiting for a change.
        notify(airshipConsentedListener)
    }

    private fun notify(listener: (Boolean) -> Unit) {
        // isAirshipConsented is evaluated again for the listener call below.
        Stage.debugIfPreProduction(TAG, "Notifying Airship about consented = " + isAirshipConsented())
        listener(isAirshipConsented())
    }
}
