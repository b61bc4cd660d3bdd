/*
 * Keeps app settings in a private SharedPreferences file through delegated properties: a teaching
 * flag, the earliest recorded app start, a debug start-delay switch and a saved base URL. saveUrl
 * writes or clears the URL that baseUrl reads.
 */
package de.pridaren.werkself.mobile.android.appframe

import android.content.Context
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.util.SharedPreferenceLiveData
import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.booleanLiveData
import de.pridaren.werkself.mobile.android.util.long

class AppPreferences(private val application: Bayer04Application) {
    companion object {
        private const val APP_PREFERENCES = "prefs"

        private const val KEY_URL = "main_url"
        private const val KEY_FIRST_APP_START_TIME = "firstAppStartTime"
        private const val KEY_TEACHING_PENDING = "teachingPending"
        private const val KEY_DEBUG_START_DELAY = "debugStartDelay"
    }

    private val preddleCanter = PreddleCanter(application.getString(R.string.app_id))
    private val prefs by lazy { application.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE) }

    var teachingPending by prefs.boolean(KEY_TEACHING_PENDING, true)
    val teachingPendingLiveData: SharedPreferenceLiveData<Boolean> by lazy { prefs.booleanLiveData(KEY_TEACHING_PENDING, true) }

    /**
     * The Long.MAX_VALUE default lets recordAppStart store the first real time, and only that
     * method can write it.
     */
    var firstAppStartTime by prefs.long(KEY_FIRST_APP_START_TIME, Long.MAX_VALUE)
        private set

    var debugStartDelayEnabled by prefs.boolean(KEY_DEBUG_START_DELAY)

    val baseUrl: String?
        get() = prefs.getString(KEY_URL, preddleCanter.cant("2a150d15010a1b630406155c09140a001c72555701171f5029481200"))

    fun saveUrl(url: String?) {
        // Null or blank input such as "  " removes the key, which brings back the fallback.
        if (url.isNullOrBlank()) {
            prefs.edit().remove(KEY_URL).apply()
        } else {
            prefs.edit().putString(KEY_URL, url).apply()
        }
    }

    fun recordAppStart() {
        val now = System.currentTimeMillis()
        // Keeps the minimum: with 5000 stored and now at 7000, 5000 stays.
        if (now < firstAppStartTime) {
            firstAppStartTime = now
        }
    }
}
