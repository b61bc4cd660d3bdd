// Stand-in for the push SDK's cloud: what the push service would send to this device. This is the
// one entry point through which anything arrives (the launcher and the tests call it); nothing
// arrives by itself. Call after takeoff, on the main thread.
package com.urbanairship

import android.os.Bundle
import com.urbanairship.iam.InAppMessage
import com.urbanairship.iam.content.HTML
import com.urbanairship.iam.content.InAppMessageDisplayContent
import com.urbanairship.json.JsonMap
import com.urbanairship.liveupdate.LiveUpdateEvent
import com.urbanairship.messagecenter.Message
import com.urbanairship.push.PushMessage
import org.json.JSONObject
import java.util.Date

object StandInCloud {

    /**
     * A push message: [extras] are the payload's own keys (e.g. `sound`, `DeepLink`), [channel] the
     * notification channel id, [actions] action name to value (e.g. `^d` to a deep link).
     * Returns the posted notification's id, or null when push is off on this device.
     */
    fun deliverPush(
        alert: String,
        title: String? = null,
        channel: String? = null,
        extras: Map<String, String> = emptyMap(),
        actions: Map<String, String> = emptyMap(),
    ): Int? {
        val bundle = Bundle()
        extras.forEach { (key, value) -> bundle.putString(key, value) }
        bundle.putString(PushMessage.KEY_ALERT, alert)
        title?.let { bundle.putString(PushMessage.KEY_TITLE, it) }
        channel?.let { bundle.putString(PushMessage.KEY_CHANNEL, it) }
        if (actions.isNotEmpty()) bundle.putString(PushMessage.KEY_ACTIONS, JSONObject(actions).toString())
        return UAirship.shared().pushManager.deliver(PushMessage(bundle))
    }

    /** A message-center message (body in HTML); false when the message center is off. */
    fun deliverInboxMessage(
        id: String,
        title: String,
        body: String,
        extras: Map<String, String> = emptyMap(),
        sentDate: Date = Date(),
    ): Boolean = UAirship.shared().messageCenter.inbox.receive(Message(id, title, body, extras, sentDate))

    /**
     * An UPDATE or END event with [content] (a JSON object's text) for the live update the app
     * started as [name]; false when no such live update runs.
     */
    fun deliverLiveUpdate(name: String, event: LiveUpdateEvent, content: String): Boolean =
        UAirship.shared().liveUpdateManager.receive(name, event, JsonMap(JSONObject(content)))

    /**
     * An HTML in-app message; returns the content that is shown, after the app's content
     * extender, or null when in-app automation is paused or off.
     */
    fun deliverInAppMessage(
        url: String,
        width: Long = 0,
        height: Long = 0,
        extras: Map<String, String> = emptyMap(),
    ): InAppMessageDisplayContent? {
        val content = InAppMessageDisplayContent.HTMLContent(HTML(url, width, height))
        return UAirship.shared().inAppAutomation.display(InAppMessage(content, JsonMap(JSONObject(extras))))
    }
}
