/*
 * Connects an activity to MediaPlaybackService through a MediaBrowserCompat whose life follows the
 * activity lifecycle, and reports the session's playback as RadioState to one RadioClient.
 * ON_CREATE builds the browser and ON_START connects it. onConnected then attaches a
 * MediaControllerCompat to the activity, which every later mediaController() call reads back.
 * ON_STOP unregisters and disconnects. play and stop send transport commands through that
 * controller and return the expected state at once. Later changes reach the client through
 * controllerCallbacks.
 */
package de.pridaren.werkself.mobile.android.media

import android.content.ComponentName
import android.media.AudioManager
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ActivityMediaBrowser(private val activity: AppCompatActivity) : RadioService {

    private lateinit var mediaBrowser: MediaBrowserCompat
    private var webSessionId: String? = null
    /**
     * Assigning a client pushes the current state straight away. Before a connection the
     * controller is null, so the client first receives NOPLAYER.
     */
    override var client: RadioClient? = null
        set(value) {
            field = value
            if (value != null) {
                val controller = mediaController()
                value.onRadioState(toRadioState(controller?.playbackState))
            }
        }

    private val connectionCallbacks = object : MediaBrowserCompat.ConnectionCallback() {
        // The session token is only available once connected. Storing the controller on the
        // activity is what lets mediaController() find it afterwards.
        override fun onConnected() {
            val token = mediaBrowser.sessionToken

            val mediaController = MediaControllerCompat(activity, token)
            MediaControllerCompat.setMediaController(activity, mediaController)

            mediaController.registerCallback(controllerCallbacks)
        }
    }

    /**
     * Forwards every playback state change to whichever client is set at that moment; with no
     * client it is dropped.
     */
    private val controllerCallbacks = object : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            client?.onRadioState(toRadioState(state))
        }

    }

    init {
        activity.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_CREATE -> {
                        mediaBrowser = MediaBrowserCompat(
                            activity,
                            ComponentName(activity, MediaPlaybackService::class.java),
                            connectionCallbacks,
                            null
                        )
                    }
                    Lifecycle.Event.ON_START -> {
                        // ON_CREATE must have run first, because mediaBrowser is lateinit and is
                        // only assigned there.
                        if (!mediaBrowser.isConnected) {
                            mediaBrowser.connect()
                        }
                    }
                    Lifecycle.Event.ON_RESUME -> {
                        // Hardware volume keys then adjust the music stream while this activity is
                        // in front.
                        activity.volumeControlStream = AudioManager.STREAM_MUSIC
                    }
                    Lifecycle.Event.ON_STOP -> {
                        // The next connection registers on its own controller.
                        mediaController()?.unregisterCallback(controllerCallbacks)
                        mediaBrowser.disconnect()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * The returned PLAYING state is optimistic. It is built from the arguments whether or not a
     * controller exists, and the real state arrives later through controllerCallbacks.
     */
    override fun play(id: String, title: String, url: String): RadioState {
        webSessionId = id
        val fixedUrl = fixUrl(url)
        val mediaController = mediaController()
        // When not connected, the controller is null and the command is silently skipped.
        mediaController?.transportControls?.playFromUri(
            fixedUrl?.let { Uri.parse(it) },
            Player.createParameterBundle(title, fixedUrl)
        )
        return RadioState(
            title = title,
            url = fixedUrl,
            status = PlaybackStatus.PLAYING
        )
    }

    override fun stop(): RadioState {
        webSessionId = null
        val mediaController = mediaController()
        mediaController?.transportControls?.stop()
        return RadioState(
            status = PlaybackStatus.STOPPED
        )
    }

    override fun state(): RadioState {
        val mediaController = mediaController()
        return toRadioState(mediaController?.playbackState)
    }

    private fun mediaController(): MediaControllerCompat? {
        return MediaControllerCompat.getMediaController(activity)
    }

    /**
     * Title and url come from the controller's current metadata, not from the passed state, so
     * both are null while there is no controller or metadata.
     */
    private fun toRadioState(
        playbackState: PlaybackStateCompat?
    ): RadioState {
        // Buffering counts as playing, paused and a stream that failed as stopped; a null state
        // means no player.
        val playbackStatus = when (playbackState?.state) {
            PlaybackStateCompat.STATE_BUFFERING,
            PlaybackStateCompat.STATE_PLAYING -> PlaybackStatus.PLAYING
            PlaybackStateCompat.STATE_PAUSED,
            PlaybackStateCompat.STATE_ERROR,
            PlaybackStateCompat.STATE_STOPPED -> PlaybackStatus.STOPPED
            else -> PlaybackStatus.NOPLAYER
        }
        return RadioState(
            title = mediaController()?.metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
            url = mediaController()?.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI),
            status = playbackStatus
        )
    }

    // switch plain http urls to https
    private fun fixUrl(url: String?): String? {
        return if (url?.startsWith("http:") == true) url.replaceFirst("http:", "https:") else url
    }

}
