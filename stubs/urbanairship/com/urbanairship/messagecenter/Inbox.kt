// Stand-in for the push SDK's Inbox, InboxListener and Message: a small working replacement,
// written from the app's calls. The messages are kept on the device; listeners are told of every
// change on the main thread.
package com.urbanairship.messagecenter

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.urbanairship.PrivacyManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

fun interface InboxListener {
    fun onInboxUpdated()
}

class Inbox internal constructor(
    private val store: SharedPreferences,
    private val privacyManager: PrivacyManager,
) {
    private val listeners = CopyOnWriteArrayList<InboxListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Messages here come only from this device's store and from receive(); the SDK's inbox instead
     * fetches them from the Airship servers.
     */
    private val byId: MutableMap<String, Message> = load()

    /** All messages, newest first. */
    val messages: List<Message>
        get() = synchronized(byId) { byId.values.sortedByDescending { it.sentDate } }

    fun getMessages(predicate: (Message) -> Boolean): List<Message> = messages.filter(predicate)

    fun getMessage(messageId: String): Message? = synchronized(byId) { byId[messageId] }

    fun deleteMessages(messageIds: Set<String>) = change { messageIds.forEach { byId.remove(it) } }

    fun markMessagesRead(messageIds: Set<String>) = change { messageIds.forEach { byId[it]?.isRead = true } }

    fun addListener(listener: InboxListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: InboxListener) {
        listeners.remove(listener)
    }

    /** A message from the cloud; dropped while the MESSAGE_CENTER feature is disabled. */
    internal fun receive(message: Message): Boolean {
        if (!privacyManager.isEnabled(PrivacyManager.Feature.MESSAGE_CENTER)) return false
        change { byId[message.messageId] = message }
        return true
    }

    private fun change(edit: () -> Unit) {
        synchronized(byId) {
            edit()
            store.edit().putString(KEY_INBOX, JSONArray(byId.values.map { it.toJson() }).toString()).apply()
        }
        mainHandler.post { listeners.forEach { it.onInboxUpdated() } }
    }

    private fun load(): MutableMap<String, Message> {
        val json = JSONArray(store.getString(KEY_INBOX, null) ?: "[]")
        return (0 until json.length()).map { Message.fromJson(json.getJSONObject(it)) }.associateByTo(linkedMapOf()) { it.messageId }
    }

    private companion object {
        const val KEY_INBOX = "inbox.messages"
    }
}

class Message internal constructor(
    val messageId: String,
    val title: String,
    internal val body: String,
    val extrasMap: Map<String, String>,
    val sentDate: Date,
    isRead: Boolean = false,
) {
    var isRead: Boolean = isRead
        internal set

    val extras: Bundle
        get() = Bundle().apply { extrasMap.forEach { (key, value) -> putString(key, value) } }

    fun markRead() = MessageCenter.shared().inbox.markMessagesRead(setOf(messageId))

    internal fun toJson(): JSONObject = JSONObject()
        .put("id", messageId).put("title", title).put("body", body)
        .put("extras", JSONObject(extrasMap)).put("sent", sentDate.time).put("read", isRead)

    internal companion object {
        fun fromJson(json: JSONObject): Message {
            val extras = json.getJSONObject("extras")
            return Message(
                messageId = json.getString("id"),
                title = json.getString("title"),
                body = json.getString("body"),
                extrasMap = extras.keys().asSequence().associateWith { extras.getString(it) },
                sentDate = Date(json.getLong("sent")),
                isRead = json.getBoolean("read"),
            )
        }
    }
}
