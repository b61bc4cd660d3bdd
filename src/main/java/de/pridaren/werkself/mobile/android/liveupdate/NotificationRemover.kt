package de.pridaren.werkself.mobile.android.liveupdate

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat

class NotificationRemover(context: Context) {

    private val notificationManager: NotificationManagerCompat =
        NotificationManagerCompat.from(context.applicationContext)

    fun removeNotification() {
        Log.d(NotificationRemover::class.simpleName, "Cancelling live update notification")
        // Cancels only the notification posted with id 2, which differs from the radio service's
        // NOTIFICATION_ID of 1.
        notificationManager.cancel(2)
    }

}
