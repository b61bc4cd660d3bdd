// Stand-in for the push SDK's NotificationListener, NotificationInfo and
// NotificationActionButtonInfo: a small working replacement, written from the app's calls.
package com.urbanairship.push

interface NotificationListener {
    fun onNotificationPosted(notificationInfo: NotificationInfo)

    /** True when the listener handled the open; false lets the stand-in run the message's actions. */
    fun onNotificationOpened(notificationInfo: NotificationInfo): Boolean

    fun onNotificationForegroundAction(notificationInfo: NotificationInfo, actionButtonInfo: NotificationActionButtonInfo): Boolean

    fun onNotificationBackgroundAction(notificationInfo: NotificationInfo, actionButtonInfo: NotificationActionButtonInfo)

    fun onNotificationDismissed(notificationInfo: NotificationInfo)
}

/** A posted notification: its message and id. */
class NotificationInfo internal constructor(private val message: PushMessage, private val notificationId: Int) {
    override fun toString() = "NotificationInfo(id=$notificationId, $message)"
}

/** An action button of a notification. The stand-in posts no buttons, so nothing creates one. */
class NotificationActionButtonInfo private constructor(private val buttonId: String) {
    override fun toString() = "NotificationActionButtonInfo(buttonId=$buttonId)"
}
