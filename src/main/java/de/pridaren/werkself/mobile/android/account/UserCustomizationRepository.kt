/*
 * Stores the trikot and favPlayer strings as delegated properties over a private preferences file,
 * plus a LiveData flag for pending onboarding. reset wipes the file and raises that flag again.
 */
package de.pridaren.werkself.mobile.android.account

import android.content.Context

import androidx.core.content.edit

import de.pridaren.werkself.mobile.android.util.booleanLiveData
import de.pridaren.werkself.mobile.android.util.string

/**
 * Client-only user settings kept in shared preferences.
 */
class UserCustomizationRepository(context: Context) {
    private val sharedPreferences =
        context.getSharedPreferences("userCustomization.prefs", Context.MODE_PRIVATE)

    var trikotName by sharedPreferences.string("trikotName")

    var trikotNumber by sharedPreferences.string("trikotNumber")
    var favPlayerId by sharedPreferences.string("favPlayerId")
    var favPlayerName by sharedPreferences.string("favPlayerName")

    /**
     * commit = true writes synchronously, so the file is empty before the flag is posted.
     */
    fun reset() {
        sharedPreferences.edit(commit = true) {
            clear()
        }
        onboardingPending.postValue(true)
    }

    /**
     * Reads the key onboardingFinished and defaults to true when it is absent, so a fresh or reset
     * file reports onboarding as pending.
     */
    val onboardingPending = sharedPreferences.booleanLiveData(
        key = "onboardingFinished",
        defaultValue = true
    )

}
