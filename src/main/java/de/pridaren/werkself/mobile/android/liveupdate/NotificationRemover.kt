package de.pridaren.werkself.mobile.android.liveupdate

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import de.pridaren.werkself.mobile.android.appframe.NotificationChannelInstaller

class NotificationRemover(context: Context) {

    private val notificationManager: NotificationManagerCompat =
        NotificationManagerCompat.from(context.applicationContext)

    fun removeNotification() {
        Log.d(NotificationRemover::class.simpleName, "Cancelling live update notification")
        // Cancels only the live update's notification, whose id differs from the radio service's
        // NOTIFICATION_ID.
        notificationManager.cancel(NotificationChannelInstaller.NOTIFICATION_ID_LIVE_UPDATES)
    }

}
