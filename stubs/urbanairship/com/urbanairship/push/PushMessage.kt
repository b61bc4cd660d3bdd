// Stand-in for the push SDK's PushMessage: a small working replacement, written from the app's
// calls. A message is the bundle the cloud delivered: the app's own extras as top-level keys, plus
// the stand-in's keys for alert, title, channel and actions (JSON object of action name to value).
package com.urbanairship.push

import android.content.Intent
import android.os.Bundle
import com.urbanairship.actions.ActionValue
import org.json.JSONObject

class PushMessage internal constructor(val pushBundle: Bundle) {

    fun getExtra(key: String): String? = pushBundle.getString(key)

    /** Action name (e.g. `^d` deep link) to its value. */
    val actions: Map<String, ActionValue>
        get() {
            // Malformed actions JSON throws JSONException in this stub, whereas Airship logs it
            // and returns no actions.
            val json = JSONObject(pushBundle.getString(KEY_ACTIONS) ?: return emptyMap())
            return json.keys().asSequence().associateWith { ActionValue(json.opt(it)) }
        }

    internal val alert get() = pushBundle.getString(KEY_ALERT)
    internal val title get() = pushBundle.getString(KEY_TITLE)
    internal val channel get() = pushBundle.getString(KEY_CHANNEL)

    override fun toString() = "PushMessage(alert=$alert)"

    companion object {
        internal const val KEY_ALERT = "com.urbanairship.alert"
        internal const val KEY_TITLE = "com.urbanairship.title"
        internal const val KEY_CHANNEL = "com.urbanairship.channel"
        internal const val KEY_ACTIONS = "com.urbanairship.actions"

        /** The intent extra that carries a message's bundle into the app. */
        internal const val EXTRA_PUSH_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE"

        /** The message an intent from an opened notification carries, else null. */
        @JvmStatic
        fun fromIntent(intent: Intent?): PushMessage? = intent?.getBundleExtra(EXTRA_PUSH_BUNDLE)?.let(::PushMessage)
    }
}
