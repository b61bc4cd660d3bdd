/*
 * Immutable snapshot of a radio's title, URL and status, serialised to JSON; null fields are left
 * out.
 */
package de.pridaren.werkself.mobile.android.media

import org.json.JSONObject

data class RadioState(
    val title: String? = null,
    val url: String? = null,
    val status: PlaybackStatus = PlaybackStatus.NOPLAYER
) {
    fun toResponse() = JSONObject().apply {
        put("title", title)
        put("url", url)
        put("status", status.value)
    }
}
