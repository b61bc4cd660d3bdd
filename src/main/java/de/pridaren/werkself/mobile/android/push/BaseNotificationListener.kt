/*
 * Implements the Airship notification listener so that every callback only writes a debug log line
 * tagged BaseNotificationListener, and subclasses override just the callbacks they need. The two
 * callbacks that return a Boolean return false, which leaves the default handling in place.
 */
package de.pridaren.werkself.mobile.android.push

import android.util.Log
import com.urbanairship.push.NotificationActionButtonInfo
import com.urbanairship.push.NotificationInfo
import com.urbanairship.push.NotificationListener

/**
 * A notification listener that logs all callbacks per default.
 */
open class BaseNotificationListener : NotificationListener {
    override fun onNotificationPosted(notificationInfo: NotificationInfo) = log("onNotificationPosted($notificationInfo)")

    override fun onNotificationOpened(notificationInfo: NotificationInfo): Boolean {
        log("onNotificationOpened($notificationInfo)")
        return false // Let the OS perform the default action.
    }

    override fun onNotificationForegroundAction(notificationInfo: NotificationInfo, actionButtonInfo: NotificationActionButtonInfo): Boolean {
        log("onNotificationForegroundAction($notificationInfo, $actionButtonInfo)")
        return false // Let the OS perform the default action.
    }

    override fun onNotificationBackgroundAction(notificationInfo: NotificationInfo, actionButtonInfo: NotificationActionButtonInfo) =
            log("onNotificationBackgroundAction($notificationInfo, $actionButtonInfo)")

    override fun onNotificationDismissed(notificationInfo: NotificationInfo) = log("onNotificationDismissed($notificationInfo)")

    /**
     * All callbacks share this helper, and each message is built through string templates, so its
     * content is whatever the Airship info objects print from toString.
     */
    private fun log(msg: String) {
        Log.d("BaseNotificationListener", msg)
    }
}
