/*
 * Runs the app's main screen: a system splash screen hands over to a splash video played by
 * ExoPlayer from the app's assets, which then fades out so the fragment chosen by the view model's
 * main content is shown. Three LiveData sources are combined to drive the splash: the system
 * splash provider, the player's playback state and the view model's destroy flag. The player is
 * created in onStart and released in onStop or when the fade ends. Launch intents and later
 * intents are resolved to a deep link, rewritten and posted to the view model.
 */
package de.pridaren.werkself.mobile.android.ui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.urbanairship.push.PushMessage
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.BuildValidator
import de.pridaren.werkself.mobile.android.appframe.NotificationChannelInstaller
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.databinding.ActivityMainBinding
import de.pridaren.werkself.mobile.android.databinding.SplashVideoBinding
import de.pridaren.werkself.mobile.android.media.ActivityMediaBrowser
import de.pridaren.werkself.mobile.android.push.deepLink
import de.pridaren.werkself.mobile.android.ui.liveupdate.Content
import de.pridaren.werkself.mobile.android.ui.liveupdate.createNotification

/**
 * Main activity: shows the splash video and hosts the main content fragments.
 */
class MainActivity : BaseActivity() {
    companion object {
        @Suppress("KotlinConstantConditions")
        val TAG = "MainActivity"
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var splashVideoBinding: SplashVideoBinding

    private val viewModel: MainViewModel by viewModels()

    internal val activityMediaBrowser = ActivityMediaBrowser(this)

    /**
     * Holds the system splash provider handed over by the exit listener until it is removed; null
     * means there is nothing left to remove.
     */
    private val splashScreenViewProviderLiveData = MutableLiveData<SplashScreenViewProvider?>(null)

    /**
     * Mirrors the splash player's Player.STATE_* value; null while no player exists, before
     * onStart or after release.
     */
    private val playbackState = MutableLiveData<Int?>(null)

    /**
     * Reports every playback state change into playbackState so the combined splash observer runs
     * again.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            super.onPlaybackStateChanged(state)
            playbackState.value = state
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "live")
        // Registering an exit listener keeps the system splash on screen until its provider's
        // remove() is called below, so it covers the video while it buffers.
        installSplashScreen().setOnExitAnimationListener {
            Log.d(TAG, "Splash screen handed over")
            splashScreenViewProviderLiveData.value = it
        }

        super.onCreate(savedInstanceState)

        BuildValidator(this)

        val portraitEnforcer = PortraitEnforcer(this)

        // Seeds the LiveData with the enforcer's current setting and then applies every later
        // change back to the enforcer.
        viewModel.enforcePortraitLiveData.also {
            it.value = portraitEnforcer.enabled
            it.observe(this) {
                portraitEnforcer.enabled = it
            }
        }

        // recreate() rebuilds the resources in the new language; the comparison keeps a value
        // whose locale already matches from recreating again.
        viewModel.currentLanguageLiveData.observe(this) {
            if (it.locale != resources.configuration.locale)
                recreate()
        }

        binding = ActivityMainBinding.inflate(layoutInflater).also { binding ->
            binding.retryButton.setOnClickListener {
                // Hides both buttons before retrying so they cannot be tapped twice; they come
                // back only when the view model sets the flag again.
                viewModel.showRetryButtonLiveData.value = false
                viewModel.triggerRetry()
            }

            binding.offlineTicketsButton.setOnClickListener {
                startActivity(WalletActivity::class.java)
            }

            viewModel.showRetryButtonLiveData.observe(this) {
                binding.retryButton.visibility =
                    if (it) View.VISIBLE
                    else View.GONE
                binding.offlineTicketsButton.visibility =
                    if (it) View.VISIBLE
                    else View.GONE
            }
        }

        splashVideoBinding = SplashVideoBinding.inflate(layoutInflater)
        binding.splashFrame.addView(splashVideoBinding.root)
        setContentView(binding.root)
        // Immersive mode is applied here and again whenever the window regains focus.
        hideSystemUI(binding.root)

        // Each switchMap re-subscribes the inner chain when its outer source changes, so a new
        // Triple is emitted whenever any of the three values changes, and distinctUntilChanged
        // drops repeats. Example: provider present, STATE_READY, destroy false starts playback;
        // destroy true with STATE_ENDED or a null state fades the video out.
        splashScreenViewProviderLiveData.switchMap { splashScreenViewProvider ->
            playbackState.switchMap { playbackState ->
                viewModel.destroySplashLiveData.map { destroySplashScreen ->
                    Triple(splashScreenViewProvider, playbackState, destroySplashScreen)
                }
            }
        }.distinctUntilChanged().observe(this) { (splashScreenViewProvider, playbackState, destroySplashScreen) ->
            if (destroySplashScreen && playbackState != Player.STATE_BUFFERING && playbackState != Player.STATE_READY) {
                // Fades the video over 1000 ms; the views are removed and the player released only
                // after the fade has finished.
                splashVideoBinding.playerView.animate().alpha(0f).setDuration(1000)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            binding.splashFrame.removeAllViews()
                            releaseSplashVideo()
                            super.onAnimationEnd(animation)
                        }
                    })

                // Resetting the provider to null changes the combined value, so remove() is not
                // called a second time on the same provider.
                if (splashScreenViewProvider != null) {
                    splashScreenViewProvider.remove()
                    splashScreenViewProviderLiveData.value = null
                }
            } else if (playbackState == Player.STATE_READY) {
                // The player was prepared without playWhenReady, so the video starts only here,
                // once it is ready, at the moment the system splash is removed.
                splashVideoBinding.playerView.player?.playWhenReady = true

                if (splashScreenViewProvider != null) {
                    splashScreenViewProvider.remove()
                    splashScreenViewProviderLiveData.value = null
                }
            }
        }

        viewModel.mainContentLiveData.observe(this, MainContentObserver(supportFragmentManager))

        // The launch intent goes through the same deep-link handling as onNewIntent.
        intent?.also { processIntent(it) }
    }

    /**
     * Focus changes can bring the system bars back, so immersive mode is reapplied when focus
     * returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            hideSystemUI(binding.root)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    override fun onStart() {
        super.onStart()

        // Only set up the splash video while the splash has not been dismissed yet.
        if (viewModel.destroySplashLiveData.value != true) {
            // A new player is built on each start because onStop releases the previous one.
            val splashPlayer = createSplashPlayer()
            splashVideoBinding.playerView.player = splashPlayer
            splashPlayer.addListener(playerListener)

            // The listener only reports later changes, so the current state is copied in now.
            playbackState.value = splashPlayer.playbackState
        }
    }

    override fun onStop() {
        releaseSplashVideo()

        super.onStop()
    }

    /**
     * Detaches the player from the view before releasing it. This runs from onStop and from the
     * fade end; when the player is already gone, only playbackState is reset.
     */
    fun releaseSplashVideo() {
        splashVideoBinding.playerView.player?.also { player ->
            splashVideoBinding.playerView.player = null
            player.removeListener(playerListener)
            player.release()
        }

        playbackState.value = null
    }

    override fun onResume() {
        super.onResume()
    }

    @Suppress("unused")
    private fun startLiveActivityViewForDebug() {
        val localeContext = asBayer04App.languageManager.createLocaleContext(this)

        val content = Content(
            Content.Team(
                "B04",
                Uri.EMPTY,
                Content.TeamAssociation.US,
                listOf(
                    Content.Goal(42, Content.TeamAssociation.US, "Keller"),
                    Content.Goal(87, Content.TeamAssociation.US, "Voss"),
                ),
            ),
            Content.Score(2, 1),
            Content.Score(2, 1),
            Content.State.Running(12, 34),
            Content.Team(
                "VfB",
                Uri.EMPTY,
                Content.TeamAssociation.THEM,
                listOf(Content.Goal(23, Content.TeamAssociation.THEM, "Torschütze")),
            ),
        )

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val notification = createNotification(localeContext, content, null)
            NotificationManagerCompat.from(this).notify(NotificationChannelInstaller.NOTIFICATION_ID_LIVE_UPDATES, notification)
        }
    }

    private fun processIntent(intent: Intent) {
        // A deep link inside a push message takes precedence over the intent's own data URI.
        val deeplink =
            PushMessage.fromIntent(intent)?.deepLink?.run {
                Uri.parse(this)
            } ?: intent.data
        deeplink?.let { uri ->
            Log.d(TAG, "Received intent with deeplink: '$uri'")
            val deeplinkLiveData = viewModel.deepLinkUriLiveData

            // Map spf ticket links to the in-app tickets route and unwrap share links
            fun translateUri(uri: Uri) =
                spfLinkPattern.matchEntire(uri.toString())?.let {
                    Uri.parse("hub://profile/tickets${it.destructured.match.groupValues[2]}")
                }
                    ?: (if (uri.path == "/share") {
                        try {
                            uri.getQueryParameter("target")?.run {
                                Uri.parse(this)
                            }
                        } catch (e: Exception) {
                            Log.i(TAG, "Processing of deeplink $uri failed", e)
                            null
                        }
                    } else null) ?: uri
            val modifiedUri = translateUri(uri)

            Log.d(TAG, "Deeplink '$uri' resolved to '$modifiedUri'")
            // Setting value requires the main thread; both callers run on it.
            deeplinkLiveData.value = modifiedUri
        }
    }
    /**
     * Built lazily, so the regex is compiled only once the first deep link arrives.
     */
    private val spfLinkPattern by lazy {
        Regex(".*spf/tickets((/.*)?)")
    }

    /**
     * prepare() starts loading the asset, so the state moves on to buffering and then ready, and
     * the combined observer starts playback.
     */
    private fun createSplashPlayer(): Player = ExoPlayer.Builder(this).build().apply {
        setMediaItem(
            MediaItem.fromUri("asset:///splash.mp4")
        )
        prepare()
    }

    /**
     * Shows the fragment class named by the view model's main content in mainFragmentContainer.
     */
    inner class MainContentObserver(
        private val fragmentManager: FragmentManager
    ) : Observer<MainViewModel.MainContent?> {
        override fun onChanged(value: MainViewModel.MainContent?) {
            // A null value leaves the current fragment in place.
            value ?: return
            Stage.debugIfPreProduction(TAG, "Received main content change to ${value.name}")

            // Check if the container doesn't already have the right fragment
            if (!fragmentManager.findFragmentById(R.id.mainFragmentContainer).run {
                    value.fragmentClass.isInstance(this)
                }
            ) {
                // The fragment is built through its no-argument constructor; commitNow applies it
                // at once, so the next change's check sees the new fragment.
                fragmentManager.beginTransaction()
                    .replace(
                        R.id.mainFragmentContainer,
                        value.fragmentClass
                            .getDeclaredConstructor()
                            .newInstance()
                    )
                    .commitNow()
            }
        }
    }
}
