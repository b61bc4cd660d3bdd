/*
 * On Android 8.0 (API 26) and later, registers a low-importance radio notification channel with no
 * badge or vibration, shown in full on the lock screen. Earlier versions have no channels, so
 * nothing happens there. The companion holds the channel id and two distinct notification ids, so
 * radio and live-update notifications don't replace each other.
 */
package de.pridaren.werkself.mobile.android.appframe

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import de.pridaren.werkself.mobile.android.R

class NotificationChannelInstaller(context: Context) {
    companion object {
        const val CHANNEL_RADIO = "Radio"
        const val NOTIFICATION_ID_RADIO = 1

        const val NOTIFICATION_ID_LIVE_UPDATES = 2
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = NotificationManagerCompat.from(context)

            val radioChannel = NotificationChannel(CHANNEL_RADIO,
                context.getString(R.string.notification_channel_radio_name),
                NotificationManager.IMPORTANCE_LOW)

            radioChannel.setShowBadge(false)
            radioChannel.enableVibration(false)
            radioChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(radioChannel)
        }
    }
}
