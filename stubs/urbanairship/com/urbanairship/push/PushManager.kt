// Stand-in for the push SDK's PushManager: a small working replacement, written from the app's
// calls. A delivered message is posted as a notification while the PUSH feature and user
// notifications are enabled; opening it tells the listener, then runs the message's actions
// (`^mc` message center, `^d` deep link), else opens the app with the message in the intent.
package com.urbanairship.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.PrivacyManager
import com.urbanairship.UAirship
import com.urbanairship.messagecenter.MessageCenter
import com.urbanairship.push.notifications.AirshipNotificationProvider
import com.urbanairship.push.notifications.NotificationArguments
import com.urbanairship.push.notifications.NotificationChannelCompat
import com.urbanairship.push.notifications.NotificationChannelRegistry
import com.urbanairship.push.notifications.NotificationProvider
import java.util.concurrent.atomic.AtomicInteger

class PushManager internal constructor(
    private val context: Context,
    private val store: SharedPreferences,
    private val privacyManager: PrivacyManager,
    configOptions: AirshipConfigOptions,
) {
    /** The user's opt-in, kept on the device; off until the app turns it on. */
    var userNotificationsEnabled: Boolean
        get() = store.getBoolean(KEY_OPT_IN, false)
        set(value) = store.edit().putBoolean(KEY_OPT_IN, value).apply()

    val notificationChannelRegistry = NotificationChannelRegistry(context)

    private var listener: NotificationListener? = null
    private var provider: NotificationProvider = AirshipNotificationProvider(context, configOptions)
    private val nextId = AtomicInteger(1000)

    fun setNotificationListener(listener: NotificationListener?) {
        this.listener = listener
    }

    fun setNotificationProvider(provider: NotificationProvider?) {
        this.provider = provider ?: return
    }

    /** At takeoff: the default channel and the receiver for opened notifications. */
    internal fun start() {
        notificationChannelRegistry.createNotificationChannel(
            NotificationChannelCompat(DEFAULT_CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )
        ContextCompat.registerReceiver(context, openReceiver, IntentFilter(ACTION_OPENED), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Posts the message; returns the notification id, or null when push is off. */
    internal fun deliver(message: PushMessage): Int? {
        if (!privacyManager.isEnabled(PrivacyManager.Feature.PUSH) || !userNotificationsEnabled) return null
        val id = nextId.incrementAndGet()
        val openIntent = Intent(ACTION_OPENED).setPackage(context.packageName)
            .putExtra(PushMessage.EXTRA_PUSH_BUNDLE, message.pushBundle)
            .putExtra(EXTRA_NOTIFICATION_ID, id)
        val contentIntent = PendingIntent.getBroadcast(context, id, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val arguments = NotificationArguments(message, message.channel ?: DEFAULT_CHANNEL, contentIntent)
        val notification = provider.onCreateNotification(context, arguments)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
        listener?.onNotificationPosted(NotificationInfo(message, id))
        return id
    }

    private val openReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = PushMessage.fromIntent(intent) ?: return
            val info = NotificationInfo(message, intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))
            // True also skips the message's actions here; in the SDK it only stops the app launch.
            if (listener?.onNotificationOpened(info) == true) return
            val actions = message.actions
            val messageId = actions["^mc"]?.getString()
            if (messageId != null && MessageCenter.shared().showMessageCenter(messageId)) return
            val deepLink = actions["^d"]?.getString()
            if (deepLink != null && UAirship.shared().deepLinkHandler?.onDeepLink(deepLink) == true) return
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
                launch.putExtra(PushMessage.EXTRA_PUSH_BUNDLE, message.pushBundle)
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                context.startActivity(launch)
            }
        }
    }

    private companion object {
        const val KEY_OPT_IN = "push.userNotificationsEnabled"
        const val DEFAULT_CHANNEL = "com.urbanairship.default"
        const val ACTION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED"
        const val EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID"
    }
}
