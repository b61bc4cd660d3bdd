// Stand-in for the push SDK's live-update types (LiveUpdate, LiveUpdateEvent, LiveUpdateResult,
// LiveUpdateHandler, SuspendLiveUpdateCustomHandler): a small working replacement, written from
// the app's calls.
package com.urbanairship.liveupdate

import android.content.Context
import com.urbanairship.json.JsonMap

class LiveUpdate internal constructor(
    internal val type: String,
    val content: JsonMap,
)

enum class LiveUpdateEvent { START, UPDATE, END }

class LiveUpdateResult<T> private constructor() {
    companion object {
        @JvmStatic
        fun <T> ok(): LiveUpdateResult<T> = LiveUpdateResult()
    }
}

/** A handler registered for one live-update type. */
interface LiveUpdateHandler<T>

/** A handler that draws the live update itself (no notification of the stand-in's own). */
interface SuspendLiveUpdateCustomHandler : LiveUpdateHandler<Nothing> {
    suspend fun onUpdate(context: Context, event: LiveUpdateEvent, update: LiveUpdate): LiveUpdateResult<Nothing>
}
