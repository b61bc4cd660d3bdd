// Stand-in for the push SDK's LiveUpdateManager: a small working replacement, written from the
// app's calls. The app registers a handler per type and starts a live update by name; events the
// cloud sends for a started name go to its type's handler, on the main thread. END finishes it.
package com.urbanairship.liveupdate

import android.content.Context
import android.util.Log
import com.urbanairship.UAirship
import com.urbanairship.json.JsonMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class LiveUpdateManager internal constructor(private val context: Context) {

    private val handlers = ConcurrentHashMap<String, LiveUpdateHandler<*>>()
    private val started = ConcurrentHashMap<String, LiveUpdate>()
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, e -> Log.e("LiveUpdateManager", "Handler failed", e) }
    )

    fun register(type: String, handler: LiveUpdateHandler<*>) {
        handlers[type] = handler
    }

    fun start(name: String, type: String, content: JsonMap) {
        val update = LiveUpdate(type, content)
        started[name] = update
        dispatch(LiveUpdateEvent.START, update)
    }

    /** An UPDATE or END from the cloud; false when no live update of that name was started. */
    internal fun receive(name: String, event: LiveUpdateEvent, content: JsonMap): Boolean {
        require(event != LiveUpdateEvent.START) { "The app starts live updates" }
        val current = started[name] ?: return false
        val update = LiveUpdate(current.type, content)
        if (event == LiveUpdateEvent.END) started.remove(name) else started[name] = update
        dispatch(event, update)
        return true
    }

    private fun dispatch(event: LiveUpdateEvent, update: LiveUpdate) {
        val handler = handlers[update.type] as? SuspendLiveUpdateCustomHandler ?: return
        scope.launch { handler.onUpdate(context, event, update) }
    }

    companion object {
        @JvmStatic
        fun shared(): LiveUpdateManager = UAirship.shared().liveUpdateManager
    }
}
