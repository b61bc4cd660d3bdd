/*
 * Connects a media session to an ExoPlayer that streams one URL at a time, turning session
 * commands into player calls and player events back into session playback states. The session
 * callbacks (onPlayFromUri, onPlay, onPause, onStop) drive the player, while the player listener
 * publishes PLAYING, STOPPED or ERROR. Both paths share stateBuilder and currentStreamUrl. onPause
 * publishes PAUSED before pausing, so the listener leaves that state in place. destroy releases
 * both the player and the session.
 */
package de.pridaren.werkself.mobile.android.media

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import de.pridaren.werkself.mobile.android.R

class Player(val context: Context, val mediaSession: MediaSessionCompat) :
    MediaSessionCompat.Callback() {
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        /**
         * Longest edge, in pixels, of the album art bitmap built in onPlayFromUri.
         */
        const val TARGET_SIZE_MEDIA_ART = 512

        /**
         * Packs the extras that onPlayFromUri reads back under EXTRA_TITLE and EXTRA_URL; either
         * value may be null.
         */
        fun createParameterBundle(title: String?, url: String?) = Bundle().apply {
            putString(EXTRA_TITLE, title)
            putString(EXTRA_URL, url)
        }
    }

    private val tag = this::class.java.simpleName

    /**
     * URL of the loaded stream. onPlayFromUri compares against it so it does not reload the same
     * stream, and onStop clears it so the next request loads again.
     */
    var currentStreamUrl: String? = null
    /**
     * Shared builder used for every state except errors, so each state published through it
     * advertises play/pause and stop.
     */
    val stateBuilder = PlaybackStateCompat.Builder()
        .setActions(
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP
        )

    /**
     * Runs before exoPlayer is initialised, because of declaration order; the first published
     * state carries only the actions and no playback.
     */
    init {
        mediaSession.setCallback(this)
        mediaSession.setPlaybackState(stateBuilder.build())
    }

    /**
     * Passing true with the audio attributes lets the player handle audio focus; the network wake
     * mode keeps CPU and Wi-Fi awake while streaming.
     */
    val exoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(), true
        )
        .setWakeMode(C.WAKE_MODE_NETWORK).build().apply {
            addListener(object : androidx.media3.common.Player.Listener {

                // Not playing also covers buffering, stalls, ended and stopped playback. Every
                // case except an already announced pause is reported as STOPPED.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        mediaSession.setPlaybackState(
                            setState(stateBuilder, STATE_PLAYING,currentPosition.toInt()).build()
                        )
                    } else {
                        // A pause has already published its own state
                        if (mediaSession.controller.playbackState.state != STATE_PAUSED) {
                            mediaSession.setPlaybackState(
                                setState(stateBuilder, STATE_STOPPED,currentPosition.toInt()).build()
                            )
                        }
                    }
                }

                override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                    super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
                    Log.d(tag, "Suppression: $playbackSuppressionReason")
                }

                override fun onEvents(
                    player: androidx.media3.common.Player,
                    events: androidx.media3.common.Player.Events
                ) {
                    super.onEvents(player, events)
                    Log.d(tag, events.toString())
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.w(tag, "Player error", error)
                    // Uses a fresh builder, so the error state lists none of stateBuilder's
                    // actions and has an unknown position.
                    mediaSession.setPlaybackState(
                        setState(
                            PlaybackStateCompat.Builder(),
                            STATE_ERROR
                        ).build()
                    )

                }
            })
        }

    override fun onStop() {
        // Clearing the URL makes a later onPlayFromUri with the same URL reload the stream instead
        // of just resuming it.
        currentStreamUrl = null
        exoPlayer.stop()
        mediaSession.setPlaybackState(setState(stateBuilder, STATE_STOPPED).build())
    }

    override fun onPlay() {
        // Does nothing while already playing.
        if (!exoPlayer.isPlaying) {
            // A stopped or failed player loads its stream again first.
            if (exoPlayer.playbackState == androidx.media3.common.Player.STATE_IDLE) exoPlayer.prepare()
            // Jumps to the item's default position, which for a live stream is typically the live
            // edge, rather than resuming where playback paused.
            exoPlayer.seekToDefaultPosition()
            exoPlayer.play()
        }
    }

    override fun onPause() {
        if (exoPlayer.isPlaying) {
            // PAUSED is published before pause() so that onIsPlayingChanged(false) finds PAUSED
            // and does not overwrite it with STOPPED.
            mediaSession.setPlaybackState(
                setState(stateBuilder, STATE_PAUSED, exoPlayer.currentPosition.toInt()).build()
            )
            exoPlayer.pause()
        }
    }

    override fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
        super.onPlayFromUri(uri, extras)
        // A null URI, or the URL already loaded, skips loading and falls through to onPlay, which
        // resumes or restarts the current item.
        uri?.toString()?.takeIf { it != currentStreamUrl }?.also { stationUrl ->
            currentStreamUrl = stationUrl

            // BUFFERING is set here by hand; the listener only reports PLAYING once playback
            // actually starts.
            mediaSession.setPlaybackState(setState(stateBuilder, STATE_BUFFERING).build())
            // The metadata's media URI comes from the extras, not from the uri argument.
            val builder = MediaMetadataCompat.Builder()
                .putString(
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    extras?.getString(EXTRA_TITLE)
                )
                .putString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                    extras?.getString(EXTRA_URL)
                )
            ContextCompat.getDrawable(context, R.drawable.splash_logo)?.also {
                val intrinsicHeight = it.intrinsicHeight
                val intrinsicWidth = it.intrinsicWidth

                // A zero or negative intrinsic size gives a 512x512 square. Otherwise both sides
                // keep the aspect ratio and are then clamped to 512. For example, 1024x512 gives
                // 1024 and 256, which becomes 512x256.
                val (targetWidth, targetHeight) = if (intrinsicHeight <= 0
                    || intrinsicWidth <= 0
                ) {
                    TARGET_SIZE_MEDIA_ART to TARGET_SIZE_MEDIA_ART
                } else {
                    TARGET_SIZE_MEDIA_ART * intrinsicWidth / intrinsicHeight to TARGET_SIZE_MEDIA_ART * intrinsicHeight / intrinsicWidth
                }
                builder.putBitmap(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    it.toBitmap(targetWidth.coerceAtMost(TARGET_SIZE_MEDIA_ART), targetHeight.coerceAtMost(TARGET_SIZE_MEDIA_ART))
                )
            }
            mediaSession.setMetadata(builder.build())
            // Replaces any previous item; prepare and play then start the new stream.
            exoPlayer.setMediaItem(MediaItem.fromUri(stationUrl))
            exoPlayer.prepare()
            exoPlayer.play()
        } ?: onPlay()
    }

    /**
     * Releases the player and the session; neither may be used afterwards.
     */
    fun destroy() {
        exoPlayer.release()
        mediaSession.release()
    }


    /**
     * A null position maps to PLAYBACK_POSITION_UNKNOWN. Speed is passed as 1.0 for every state,
     * including paused and stopped.
     */
    private fun setState(
        builder: PlaybackStateCompat.Builder,
        state: Int,
        currentPosition: Int? = null
    ) = builder.setState(state, currentPosition?.toLong() ?: PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)

}
