// Stand-in for the push SDK's NotificationProvider, AirshipNotificationProvider and
// NotificationArguments: a small working replacement, written from the app's calls.
package com.urbanairship.push.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.push.PushMessage

/** Builds the notification the push manager posts for a message. */
interface NotificationProvider {
    fun onCreateNotification(context: Context, arguments: NotificationArguments): Notification
}

class NotificationArguments internal constructor(
    val message: PushMessage,
    internal val notificationChannelId: String,
    internal val contentIntent: PendingIntent,
)

/**
 * Title and alert from the message, the config's icon, on the message's channel; subclasses
 * extend the builder in [onExtendBuilder].
 */
open class AirshipNotificationProvider(context: Context, private val configOptions: AirshipConfigOptions) : NotificationProvider {

    private val defaultIcon = context.applicationInfo.icon

    override fun onCreateNotification(context: Context, arguments: NotificationArguments): Notification {
        // Unlike Airship's provider, this stub applies no style, accent color or action buttons
        // from the message.
        val builder = NotificationCompat.Builder(context, arguments.notificationChannelId)
            .setSmallIcon(configOptions.notificationIcon.takeIf { it != 0 } ?: defaultIcon)
            .setContentTitle(arguments.message.title)
            .setContentText(arguments.message.alert)
            .setContentIntent(arguments.contentIntent)
            .setAutoCancel(true)
        return onExtendBuilder(context, builder, arguments).build()
    }

    protected open fun onExtendBuilder(
        context: Context,
        builder: NotificationCompat.Builder,
        arguments: NotificationArguments,
    ): NotificationCompat.Builder = builder
}
