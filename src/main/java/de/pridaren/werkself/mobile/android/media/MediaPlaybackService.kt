/*
 * Hosts the media session that browser clients connect to. onCreate creates the session, publishes
 * its token and hands it to Player. A callback on the session's own controller turns each playback
 * state into either a foreground notification or a full stop of the service. Buffering, playing
 * and paused keep the service in the foreground, and any other state stops it. Media button
 * intents, including those sent by the notification action, come back through onStartCommand and
 * are routed to the session. Browsing yields an empty root and no children.
 */
package de.pridaren.werkself.mobile.android.media

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.NotificationChannelInstaller
import de.pridaren.werkself.mobile.android.util.TAG

/**
 * Constants helper
 */

// Media browser root ids
private const val MEDIA_ROOT_ID = "media_root_id"
private const val EMPTY_MEDIA_ROOT_ID = "empty_root_id"

class MediaPlaybackService : MediaBrowserServiceCompat() {

    companion object {
        const val NOTIFICATION_CHANNEL = "Radio"
        /**
         * Used both as the foreground notification id and as the request code of the content
         * PendingIntent.
         */
        const val NOTIFICATION_ID: Int = 1
    }

    /**
     * True between startForeground and stopForeground; stopForeground reads it to decide whether
     * to promote the service first.
     */
    private var foreground = false

    /**
     * Assigned in onCreate; onStartCommand and onDestroy depend on that having happened.
     */
    lateinit var player: Player

    override fun onCreate() {
        super.onCreate()
        NotificationChannelInstaller(this)

        // Create session
        val mediaSession = MediaSessionCompat(baseContext, TAG).apply {
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            // Publishing the token lets connected MediaBrowserCompat clients build controllers for
            // this session.
            this@MediaPlaybackService.sessionToken = sessionToken
            controller.registerCallback(object : MediaControllerCompat.Callback() {

                override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                    super.onPlaybackStateChanged(state)
                    // A null state is not in the list, so it also takes the stop branch.
                    if (state?.state in listOf(
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.STATE_PAUSED
                        )
                    ) {
                        val isPaused = state?.state == PlaybackStateCompat.STATE_PAUSED
                        // Makes the service started rather than only bound, so it outlives browser
                        // clients that disconnect; stopSelf in stopForeground ends this.
                        startService(Intent(this@MediaPlaybackService, MediaPlaybackService::class.java))
                        // The notification is ongoing only while playing, so a paused one can be
                        // dismissed. When paused the action shows play; otherwise it shows a pause
                        // icon with the stop label. Either way it sends ACTION_PLAY_PAUSE.
                        val notification = createBaseForegroundNotificationBuilder()
                            .setOngoing(state?.state == PlaybackStateCompat.STATE_PLAYING)
                            .setContentTitle(
                                this@apply.controller?.metadata?.getText(
                                    MediaMetadataCompat.METADATA_KEY_TITLE
                                )
                            )
                            .addAction(
                                NotificationCompat.Action(
                                    if (isPaused) R.drawable.ic_baseline_play_arrow_32
                                    else R.drawable.ic_baseline_pause_32,
                                    getText(if (isPaused) R.string.action_play else R.string.action_stop),
                                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                                        applicationContext, PlaybackStateCompat.ACTION_PLAY_PAUSE
                                    )
                                )
                            )
                            .setStyle(
                                androidx.media.app.NotificationCompat.MediaStyle()
                                    .setShowActionsInCompactView(0)
                                    .setMediaSession(this@apply.sessionToken)
                            )
                            .build()
                        startForeground(notification)
                    } else stopForeground()
                }
            })
        }

        // Create player with session
        player = Player(this, mediaSession)
    }

    private fun createBaseForegroundNotificationBuilder(): NotificationCompat.Builder {
        // May be null; the content intent then opens the app's launcher activity.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setDefaults(0) // no sound
            .setSmallIcon(R.drawable.ic_radio_notification)
            .setLocalOnly(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setContentIntent(
                PendingIntent.getActivity(
                    applicationContext, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
    }

    // Control the service
    private fun startForeground(notification: Notification) {
        foreground = true
        // From Android 10 the three-argument call also declares the media playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else
            startForeground(NOTIFICATION_ID, notification)
        Log.d(TAG, "Service started")
    }

    private fun stopForeground() {
        // If the service never went foreground, it is first promoted with a bare notification, so
        // the stop below always starts from the foreground state.
        if (!foreground) {
            val notification = createBaseForegroundNotificationBuilder().build()
            startForeground(notification)
        }
        foreground = false
        // Passing true also removes the notification, and stopSelf ends the started state.
        stopForeground(true)
        stopSelf()
        Log.d(TAG, "Service stopped")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Turns media button intents into session callbacks. Intents without a key event, such as
        // the plain one from startService, produce no command.
        MediaButtonReceiver.handleIntent(player.mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        Log.d(TAG, "Destroying")
        // The button receiver is cleared before the player and its session are released.
        player.mediaSession.setMediaButtonReceiver(null)
        player.destroy()
        super.onDestroy()
    }

    // Browsing is not supported: clients always get an empty root
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        return BrowserRoot(EMPTY_MEDIA_ROOT_ID, null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        //  Browsing not allowed
        result.sendResult(ArrayList())
    }

}
