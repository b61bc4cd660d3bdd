/*
 * Callback through which a radio service delivers a RadioState to its listener.
 */
package de.pridaren.werkself.mobile.android.media

interface RadioClient {
    fun onRadioState(radioState: RadioState)
}
