package de.pridaren.werkself.mobile.android.liveupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Removes the live update notification when the alarm LiveUpdateService scheduled after the match
 * goes off.
 */
class RemoveNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent is not read; any broadcast delivered here removes the notification.
        NotificationRemover(context).removeNotification()
    }
}
