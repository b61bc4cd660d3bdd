/*
 * Three playback statuses, each carrying a lowercase string value.
 */
package de.pridaren.werkself.mobile.android.media

enum class PlaybackStatus(val value: String) {
    PLAYING("playing"),
    STOPPED("stopped"),
    NOPLAYER("noplayer")
}
