// Stand-in for the push SDK's NotificationChannelRegistry and NotificationChannelCompat: a small
// working replacement, written from the app's calls. Channels become real Android notification
// channels (API 26+).
package com.urbanairship.push.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi

class NotificationChannelRegistry internal constructor(private val context: Context) {

    fun createNotificationChannel(channel: NotificationChannelCompat) {
        // Below API 26 this stub drops the channel, unlike the SDK's registry, which keeps it in
        // its own store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel.toNotificationChannel())
        }
    }
}

class NotificationChannelCompat(
    private val id: String,
    private val name: CharSequence,
    private val importance: Int,
) {
    private var sound: Uri? = null

    fun setSound(sound: Uri?) {
        this.sound = sound
    }

    @RequiresApi(Build.VERSION_CODES.O)
    internal fun toNotificationChannel(): NotificationChannel {
        val channel = NotificationChannel(id, name, importance)
        sound?.let {
            channel.setSound(it, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        }
        return channel
    }
}
