/*
 * Contract for a radio backend that queries, starts or stops playback, each call returning a
 * RadioState.
 */
package de.pridaren.werkself.mobile.android.media

interface RadioService {
    var client: RadioClient?

    fun state(): RadioState

    fun play(id: String, title: String, url: String): RadioState

    fun stop(): RadioState
}
