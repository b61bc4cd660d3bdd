/*
 * Forwards Airship message center inbox changes to a JavaScript bridge as inboxChanged events,
 * adding any IDs gathered in updatedMessageIds under the updated key. While no bridge is set or
 * the lifecycle is below CREATED, a notification is postponed by setting updatePending. It is sent
 * later, when a bridge is assigned or on ON_CREATE. The inbox listener is attached on ON_CREATE
 * and removed on ON_DESTROY, and the constructor registers this instance with NotificationBroker.
 */
package de.pridaren.werkself.mobile.android.push

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.urbanairship.messagecenter.Inbox
import com.urbanairship.messagecenter.InboxListener
import com.urbanairship.messagecenter.MessageCenter
import de.pridaren.werkself.mobile.android.util.toJSONArray
import de.pridaren.werkself.mobile.android.webext.JsNativeBridge
import org.json.JSONObject

class MessageCenterMonitor(private val lifecycle: Lifecycle) {
    companion object {
        const val EVENT_INBOX_CHANGED = "inboxChanged"
        const val PARAM_UPDATED = "updated"
    }

    var jsNativeBridge: JsNativeBridge? = null
        set(value) {
            field = value
            notifyChanged()
        }

    val updatedMessageIds = mutableSetOf<String>()

    private var updatePending = true

    val inboxListener = InboxListener { notifyChanged() }

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    getInbox().addListener(inboxListener)
                    // Sends a postponed notification, or any IDs added while no bridge could
                    // receive them.
                    if (updatePending || updatedMessageIds.isNotEmpty()) {
                        notifyChanged()
                    }
                }
                Lifecycle.Event.ON_DESTROY -> getInbox().removeListener(inboxListener)
                else -> {}
            }
        })
        NotificationBroker.messageCenterMonitor = this
    }

    fun getMessageCenter(): MessageCenter {
        return MessageCenter.shared()
    }

    fun getInbox(): Inbox {
        return getMessageCenter().inbox
    }

    private fun notifyChanged() {
        runWithNativeBridgeOrPostpone {
            val params = JSONObject()
            if (updatedMessageIds.isNotEmpty()) {
                params.put(PARAM_UPDATED, updatedMessageIds.toJSONArray())
                // Cleared once the IDs are put into params, so later events do not repeat them; a
                // postponed call never reaches this block and leaves the set intact.
                updatedMessageIds.clear()
            }
            it.sendNotification(EVENT_INBOX_CHANGED, params)
        }
    }

    private fun runWithNativeBridgeOrPostpone(action: (JsNativeBridge) -> Unit) {
        val nativeBridge = jsNativeBridge
        if (nativeBridge != null && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            updatePending = false
            action(nativeBridge)
        } else {
            updatePending = true
        }
    }
}
