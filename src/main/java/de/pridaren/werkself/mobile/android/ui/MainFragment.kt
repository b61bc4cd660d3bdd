/*
 * Hosts the web app in a WebView and connects it to native Android features: WebView permission
 * prompts, avatar capture and cropping, contact picking, language choice, deep links and a live
 * update service. Activity result launchers are registered as fields when the fragment is
 * constructed. Their callbacks send results to the view models or, through the JsNativeBridge
 * built in setupWebView, to the web app. onCreate sets up observers that last as long as the
 * fragment, while onCreateView and setupWebView set up observers tied to the view lifecycle. Deep
 * links and pending settings navigation are held back until onWebAppReady marks the app ready, and
 * jsNativeBridge is cleared in onDestroyView.
 */
package de.pridaren.werkself.mobile.android.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.switchMap
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.appframe.ScreenReaderMonitor
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.calendar.CyneriaFragmentBridge
import de.pridaren.werkself.mobile.android.databinding.FragmentMainBinding
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.liveupdate.LiveUpdateService
import de.pridaren.werkself.mobile.android.media.RadioService
import de.pridaren.werkself.mobile.android.push.MessageCenterMonitor
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import de.pridaren.werkself.mobile.android.ui.PictureEditDialogFragment.Action.CAMERA
import de.pridaren.werkself.mobile.android.ui.PictureEditDialogFragment.Action.GALLERY
import de.pridaren.werkself.mobile.android.ui.picture.CropActivity
import de.pridaren.werkself.mobile.android.ui.view.AppAuthWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.afterWebAppInterception
import de.pridaren.werkself.mobile.android.ui.view.ChromeCustomViewCallbacks
import de.pridaren.werkself.mobile.android.ui.view.extractEmailContact
import de.pridaren.werkself.mobile.android.ui.view.errorHandler
import de.pridaren.werkself.mobile.android.ui.view.ProgressViewBinder
import de.pridaren.werkself.mobile.android.ui.view.WebViewBackPressedCallback
import de.pridaren.werkself.mobile.android.ui.view.commonConfiguration
import de.pridaren.werkself.mobile.android.util.debug
import de.pridaren.werkself.mobile.android.util.avatarTemporary
import de.pridaren.werkself.mobile.android.util.log
import de.pridaren.werkself.mobile.android.webext.DevButtons
import de.pridaren.werkself.mobile.android.webext.JsNativeBridge
import de.pridaren.werkself.mobile.android.webext.openGimbalModal
import de.pridaren.werkself.mobile.android.webext.NavigateRequest
import de.pridaren.werkself.mobile.android.webext.UserPictureChangedRequest
import de.pridaren.werkself.mobile.android.webext.UserPreferencesChangedNotification
import io.ktor.http.URLBuilder
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

const val DOMAIN_TV_BAYER04_DE = "tv.pridaren.de"

/**
 * Matches the domain itself or any subdomain. For example, "a.tv.pridaren.de" matches, but
 * "xtv.pridaren.de" does not.
 */
fun String.appliesToDomain(domain: String) = this == domain || endsWith(".$domain")

/**
 * avatarSourceUri outlives a single activity result round trip. It is written to the saved state
 * in onSaveInstanceState and read back in onCreate, so a crop that was started before the fragment
 * was recreated can still finish.
 */
class MainFragment : CustomLanguageFragment() {

    companion object {
        /**
         * Bundle key for avatarSourceUri. onCreate reads it before calling super.onCreate.
         */
        const val STATE_AVATAR_SOURCE_URI = "avatarSourceUri"
        /**
         * Browser APK.
         */
        internal const val AR_BROWSER_APPLICATION_ID = "com.google.chrome"
        /**
         * Scene Viewer URL prefix.
         */
        internal const val URL_INTENT_AR_SCENE_VIEWER_PREFIX = "intent://arvr.google.com/scene-viewer"

        /**
         * Explicit component target made from a package name and an activity class name. It is
         * internal, so other code in the module can address that activity directly.
         */
        internal val arComponentName = ComponentName(
            "com.google.ar.core",
            "com.google.ar.core.viewer.IntentForwardActivity"
        )

        /**
         * Tag used by the Log calls in this fragment.
         */
        val TAG = "MainFragment"

        /**
         * Fixed domain list. Unlike internDomains, it is not replaced by the web app.
         */
        val staticInternDomains = listOf("tv.sportsclub.example")

        /**
         * Maps each WebView resource this fragment can grant to the runtime permissions it needs.
         * A resource is granted only when all of its permissions are held. For example, audio
         * capture needs both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS. Resources missing from this
         * map are never granted.
         */
        private val allWebViewPermissions =
            mapOf(
                PermissionRequest.RESOURCE_VIDEO_CAPTURE to setOf(Manifest.permission.CAMERA),
                PermissionRequest.RESOURCE_AUDIO_CAPTURE to setOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                ))
    }

    // Source image of the crop in progress. crop sets it, and the crop result callback reads it
    // and then clears it.
    private var avatarSourceUri: Uri? = null
    // Created on the first onWebAppReady. Later ready signals keep that first instance.
    private var devButtons: DevButtons? = null
    // Set in setupWebView and cleared in onDestroyView. Code that reads it through the nullable
    // field does nothing while no view exists.
    private var jsNativeBridge: JsNativeBridge? = null
    // WebView request waiting for the system permission dialog. Only one is held, so a second
    // request that arrives before the first is answered replaces it.
    private var webViewPermissionRequest: PermissionRequest? = null


    // Scoped to the activity, so avatar, language, deep link and splash state outlive this
    // fragment's view.
    internal val mainViewModel by activityViewModels<MainViewModel>()
    // Scoped to this fragment. It holds the app-ready, loading and contact-pick state.
    internal val mainFragmentViewModel: MainFragmentViewModel by viewModels()


    // Starts false and becomes true once WindowInsetsListener reports insets. Together with app
    // readiness, it gates delivery of deep links.
    private val insetsDeliveredLiveData = MutableLiveData(false)


    // Replaced as a whole each time the web app supplies a list through the JsNativeBridge
    // callback.
    var internDomains: List<String> = emptyList()

    // Follows this fragment's lifecycle. It receives its bridge in onWebAppReady.
    private val messageCenterMonitor =
        MessageCenterMonitor(
            lifecycle
        )

    // Asked first by both the chrome client and handleUrl. A true result from subscribe means the
    // URL was consumed.
    private val cyneriaWrapper = CyneriaFragmentBridge(this)


    // Launchers must be registered before the fragment is created, which is why they are fields
    // initialized at construction. The answer goes to geofencing, and the web app is told
    // preferences changed whether or not the permission was granted.
    private val requestLocationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        Bayer04Application.INSTANCE.geofencing.onRequestPermissionResult(it)
        notifyUserPreferencesChanged()
    }


    // If granted, the flow continues to the picker. If refused, the pending web request is
    // answered with a null contact so the web app is not left waiting.
    internal val requestReadContactsPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        if (it) {
            launchPickContact()
        } else {
            mainFragmentViewModel.dispatchPickedContact(null)
        }
    }


    // Each read fetches the manager from NotificationBroker again.
    private val postNotificationsPermissionManager
        get() = NotificationBroker.postNotificationsPermissionManager

    private val requestPostNotificationsPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        if (it) {
            notifyUserPreferencesChanged()
        } else {
            val activity = requireActivity()
            // After a denial, a false rationale result means the system will not show the dialog
            // again. In that case the app's system settings page is opened so the user can enable
            // notifications there.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                    )) {
                postNotificationsPermissionManager.openSystemAppSettings(
                    activity
                )
            }
        }
    }


    // Does nothing while jsNativeBridge is null.
    private fun notifyUserPreferencesChanged() {
        jsNativeBridge?.let {
            UserPreferencesChangedNotification().submit(it)
        }
    }


    // Only logs. The rationale result changes no state.
    private fun checkRationale(permission: String) {
        log(
            "Should show request permission rationale for $permission: " +
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        permission
                    )
        )

    }

    // Launched by the pendingLanguageActionLiveData observer in onCreate. The Boolean result tells
    // whether the language changed.
    private val chooseLanguageResultLauncher = registerForActivityResult(ChooseLanguageActivity.ResultContract()) {
        if (it) {
            // Web app should know that the language has changed
            mainViewModel.deepLinkUriLiveData.value = Uri.parse("hub://profile/settings")
        }
    }

    // The camera writes into the file from getRawAvatarFile, which onCreate passes as a content
    // URI. On success, the same file is reopened as a file URI and cropped. A cancelled capture
    // changes nothing.
    private val takePictureLauncher: ActivityResultLauncher<Uri> = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) {
        if (it) {
            context?.let {
                getRawAvatarUri(it)?.let {
                    crop(it)
                }
            }
        }
    }

    // Writes the crop to the temporary file from avatarRepository. If that file is unavailable,
    // nothing happens and avatarSourceUri stays as it was. The output is square and at most 300 by
    // 300, so a 1200 by 1200 selection comes out at 300 by 300.
    private fun crop(sourceUri: Uri) {
        mainViewModel.avatarRepository.getTemporaryCroppedAvatarFile()?.let {
            Uri.fromFile(it)
        }?.let { destinationUri ->
            avatarSourceUri = sourceUri
            val context = requireContext()
            val uCrop = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(300, 300)
            val uCropOptions = UCrop.Options().apply {
                // UCrop takes one gesture set for each of its tabs, in the order scale, rotate,
                // aspect ratio.
                setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE)
                setHideBottomControls(true)
                setStatusBarColor(Color.BLACK)
            }
            uCrop.withOptions(uCropOptions).getIntent(context).let {
                // UCrop builds an intent for its own activity. setClass redirects it to
                // CropActivity and keeps UCrop's extras.
                it.setClass(context, CropActivity::class.java)
                cropImageLauncher.launch(it)
            }
        }
    }

    // Declared after crop but used by it. That is fine because property initializers run at
    // construction, before any call to crop. The source is cleared whatever the result code is.
    private val cropImageLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            mainViewModel.avatarRepository.copyAndUpdate(avatarSourceUri)
        }
        avatarSourceUri = null
    }

    // Returns null when avatarTemporary gives no file.
    private fun getRawAvatarUri(context: Context): Uri? {
        return getRawAvatarFile(context).takeUnless {
            it == null
        }?.let {
            Uri.fromFile(it)
        }
    }

    private fun getRawAvatarFile(context: Context) = context.avatarTemporary()

    // GetContent returns null on cancel, so only a chosen image is cropped.
    private val getContentLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) {
        it?.let {
            crop(it)
        }
    }

    // The contract produces no output. parseResult dispatches the contact itself, which is why the
    // registered callback is empty. The picker is filtered to email entries.
    private val pickContactLauncher = registerForActivityResult(object : ActivityResultContract<Unit, Unit>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(Intent.ACTION_PICK).apply {
                type = ContactsContract.CommonDataKinds.Email.CONTENT_TYPE
            }
        }

        // A result that is not OK, a missing intent or a missing data URI dispatches null.
        // Otherwise extractEmailContact reads the picked entry.
        override fun parseResult(resultCode: Int, intent: Intent?) {
            if (Stage.CURRENT.isPreProduction) {
                Log.d(TAG, "Content picker returned with resultCode $resultCode")
            }
            mainFragmentViewModel.dispatchPickedContact(
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    intent.data?.let {
                        it.extractEmailContact(requireContext())
                    }
                } else {
                    null
                }
            )
        }

    }) { }


    // Only acts while the fragment is attached to a context.
    internal fun launchPickContact() {
        context?.let {
            runCatching {
                // Launch errors, such as no activity able to handle ACTION_PICK, are answered as a
                // cancelled pick.
                pickContactLauncher.launch(Unit)
            }.onFailure { mainFragmentViewModel.dispatchPickedContact(null) }
        }
    }

    // Each requested resource is granted only if every one of its mapped permissions is true in
    // the dialog answer. Permissions left out of the answer were already held and fall back to
    // checkSelfPermission. Example: video and audio are requested, CAMERA is held and RECORD_AUDIO
    // is denied, so only video is granted.
    private val requestWebViewPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted: Map<String, Boolean> ->
            Timber.d("requestWebViewPermissions   granted $granted")
            // The parked request is taken and cleared before granting, so the next WebView request
            // starts with no leftover state.
            val request = webViewPermissionRequest
            webViewPermissionRequest = null
            Timber.d("requestWebViewPermissions   requested ${request?.resources?.toList()}")
            request?.resources?.let { requested ->
                // Grant only those resources whose Android permissions are all granted
                requested.filter {
                    allWebViewPermissions[it]?.all { perm ->
                        Timber.d("requestWebViewPermissions   perm $perm ${granted[perm]} ${requireContext().checkSelfPermission(
                            perm
                        )}")
                        granted[perm] ?: (requireContext().checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
                    } ?: false
                }.let { grant ->
                    Timber.d("requestWebViewPermissions   grant $grant")
                    // The array may be empty when no resource qualified.
                    request.grant(grant.toTypedArray())
                }
            }
        }


    // For each mapped resource, records whether each of its permissions is currently granted;
    // unmapped resources are dropped. If nothing is missing, all mapped resources are granted
    // without a dialog. Example: a video request with CAMERA held is granted at once. Otherwise
    // the request is parked and only the missing permissions are requested.
    internal fun onWebViewPermissionRequest(request: PermissionRequest) {
        Timber.d("onWebViewPermissionRequest()   ${request.resources.toList()}")
        request.resources.mapNotNull { resource ->
            allWebViewPermissions[resource]?.let { perms ->
                resource to perms.associateWith { perm -> requireContext().checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED }
            }
        }.toMap().let { permStateMap ->
            Timber.d("onWebViewPermissionRequest()   $permStateMap")
            permStateMap.values.flatMap { perms -> perms.filterValues { !it }.keys }.let { missing ->
                Timber.d("onWebViewPermissionRequest()   missing $missing")
                if (missing.isEmpty()) {
                    request.grant(permStateMap.keys.toTypedArray().also {
                        Timber.d("onWebViewPermissionRequest()   granted ${it.toList()}")
                    })
                } else {
                    webViewPermissionRequest = request
                    requestWebViewPermissions.launch(missing.toTypedArray())
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "live")
        // Restored before super.onCreate, so a crop result delivered after recreation can still
        // find its source.
        if (savedInstanceState != null) {
            avatarSourceUri = savedInstanceState.getParcelable(STATE_AVATAR_SOURCE_URI)
        }
        super.onCreate(savedInstanceState)

        mainViewModel.hasShownSplash = true

        // Outside LIVE, a gesture opens selectUrl. The detector is disabled while the selection
        // dialog is showing, so a second dialog cannot open on top.
        if (Stage.CURRENT != Stage.LIVE) {
            ChangeUrlGestureDetector(requireContext(), lifecycle, ::selectUrl).apply {
                mainViewModel.changeUrlSelectionDialogShowingLiveData.observe(this@MainFragment) {
                    enabled = !it
                }
            }
        }

        mainViewModel.pictureEditActionLiveData.observe(this) { action ->
            action?.let {
                // Reset before handling so the action runs once and is not replayed when the
                // observer is registered again.
                mainViewModel.pictureEditActionLiveData.value = null
                // A failed launch, for example when no camera or gallery app exists, shows a toast
                // instead of crashing. getUriForFile needs a FileProvider with this authority.
                try {
                    when (action) {
                        CAMERA -> {
                            context?.let { context ->
                                getRawAvatarFile(context)
                            }?.let {
                                takePictureLauncher.launch(
                                    FileProvider.getUriForFile(
                                        requireContext(),
                                        "de.pridaren.newone.fileprovider",
                                        it
                                    )
                                )
                            }
                        }
                        GALLERY -> getContentLauncher.launch("image/*")
                    }
                } catch (ex: Exception) {
                    Toast.makeText(requireContext(), R.string.delegate_app_missing, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // distinctUntilChanged launches the chooser once per change to CHOOSE, not on every
        // repeated emission.
        mainViewModel.pendingLanguageActionLiveData.distinctUntilChanged().observe(this) { action ->
            if (action == LanguageManager.Action.CHOOSE) {
                chooseLanguageResultLauncher.launch(null)
            }
        }

        // Collection restarts on each resume and is cancelled on pause.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectSuggestedApps()
            }
        }

        // Start live update service once the web app is ready, each time the fragment is started
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Suspends until the flow emits true. On later starts, once the app is ready, this
                // returns immediately.
                mainFragmentViewModel.appReadyStateFlow.filter { it }.first()
                // Starts the service only if the first entry of runningAppProcesses has foreground
                // importance or better; a lower number means more important. Otherwise the
                // importance is logged. A failure to start is logged as a warning.
                requireActivity().let { activity ->
                    activity.getSystemService(ActivityManager::class.java)?.runningAppProcesses?.firstOrNull()?.let { runningAppProcessInfo ->
                        runningAppProcessInfo.importance.let { importance ->
                            (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND).let { isVisible ->
                                if (isVisible) {
                                    runCatching {
                                        activity.startService(LiveUpdateService.createStartIntent(activity))
                                    }.exceptionOrNull()?.let {
                                        Log.w(TAG, "Could not start ${LiveUpdateService::class.simpleName}", it)
                                    }
                                } else {
                                    Log.d(TAG, "Process importance too low to start ${LiveUpdateService::class.simpleName}: $importance")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FrameLayout {
        val binding: FragmentMainBinding = FragmentMainBinding.inflate(inflater, container, false)
        val progressViewBinder = ProgressViewBinder(binding.root, binding.webcontent, R.drawable.loading_spinner_black, R.color.translucent_gray)
        setupWebView(binding.webcontent, createChromeCustomViewCallbacks(binding, this))
        mainFragmentViewModel.isLoadingLiveData.observe(viewLifecycleOwner) {isLoading ->
            if (!isLoading) {
                progressViewBinder.showContent()
            } else {
                progressViewBinder.overlayProgress()
            }
        }
        mainViewModel.startUrlLiveData.observe(viewLifecycleOwner) {
            it?.let {
                // When propagateLanguageChange returns true, localeChanged=true is added to the
                // query. For example, a start URL with a=1 gets &localeChanged=true appended.
                binding.webcontent.loadUrl(if (mainViewModel.propagateLanguageChange()) {
                    URLBuilder(
                        it
                    ).apply {
                        parameters.append("localeChanged","true")
                    }.buildString()
                } else {
                    it
                })
                // The timeout is cancelled by onWebAppReady or by the load error handler.
                mainViewModel.startTimeoutForLoadingContent()
            }
        }
        return binding.root
    }


    private fun setupWebView(webView: WebView, chromeCustomViewCallbacks: ChromeCustomViewCallbacks) {

        // Page URLs the chrome client reports are offered to cyneriaWrapper. Permission requests
        // go to onWebViewPermissionRequest.
        webView.commonConfiguration(ExternalBrowserWebChromeClient(
            chromeCustomViewCallbacks,
            { _: WebView, url: String ->
                cyneriaWrapper.subscribe(url)
            },
            ::onWebViewPermissionRequest
        ))


        val screenReaderMonitor = ScreenReaderMonitor(webView.context)

        // Callbacks are passed by position and must follow JsNativeBridge's parameter order. The
        // casts require the host to be a MainActivity whose media browser is a RadioService;
        // otherwise a ClassCastException is thrown.
        val jsNativeBridge = JsNativeBridge(
            this.requireActivity(),
            webView,
            (requireActivity() as MainActivity).activityMediaBrowser as RadioService,
            ::onWebAppReady,
            { internDomains = it },
            { PictureEditDialogFragment().show(childFragmentManager, null) },
            { url ->
                context?.let {
                    mainFragmentViewModel.openImage(url, it)
                }
            },
            { requestId ->
                mainFragmentViewModel.setPickContactRequestId(requestId)
                // The request id is stored first, so the result observer can pair the contact with
                // it. The permission action runs once the fragment is at least started.
                lifecycleScope.launchWhenStarted {
                    MainFragmentContactsPermissionAction(this@MainFragment)()
                }
            },
            { brightness ->
                /**
                 * 0.0 darkest
                 * negative: default
                 * 1.0: brightest
                 */
                activity?.window?.let {
                    // Returns true only when a window exists and setting the attributes did not
                    // throw. A null brightness becomes -1, the default. Errors are logged only in
                    // DEV.
                    runCatching {
                        it.attributes = it.attributes.apply {
                            screenBrightness = brightness ?: -1f
                        }
                    }.apply {
                        exceptionOrNull()?.takeIf {
                            Stage.CURRENT == Stage.DEV
                        }?.let { ex ->
                            Log.i(TAG, "Error adjusting screen brightness", ex)
                        }
                    }.getOrNull()
                } != null
            },
            requestLocationPermissionLauncher = requestLocationPermissionLauncher,
            requestPostNotificationsPermissionLauncher = requestPostNotificationsPermissionLauncher,
            suggestApps = {
                mainFragmentViewModel.suggestApps(mainViewModel.appHostFlow)
            },
            screenReaderMonitor = screenReaderMonitor)
        // Kept for lifecycle callbacks. The observers below capture the local value and are bound
        // to viewLifecycleOwner.
        this.jsNativeBridge = jsNativeBridge

        // Forwards the contact with its request id, then clears the result so it is not delivered
        // twice.
        mainFragmentViewModel.pickContactResultLiveData.observe(viewLifecycleOwner) { event ->
            event?.let {
                debug {"pickContact: nativeBridge about to receive result $it"}
                jsNativeBridge.dispatchPickedContact(it.first, it.second)
                mainFragmentViewModel.clearPickContactRequest()
            }
        }


        // Built from app_id. Its two cantOptional values become the last two AppAuthWebViewClient
        // arguments.
        val preddleCanter = PreddleCanter(getString(R.string.app_id))
        val webViewClientInterface = MainFragmentWebViewClient(
            WindowInsetsListener(
                webView,
                {
                    insetsDeliveredLiveData.value = true
                }
            ),
            this,
            preddleCanter,
            AppAuthWebViewClient(
                {
                    // Blocks the calling thread until awaitAppHost returns.
                    runBlocking {
                        awaitAppHost()
                    }
                },
                preddleCanter.cantOptional("2311093a1e594229"),
                preddleCanter.cantOptional("2f251f5500047e19120629132e041c00")
            )
        )


        // On a load error, the app is marked ready, the splash is removed and the timeout is
        // cancelled, so the WebView is shown instead of a waiting screen.
        webView.webViewClient = webViewClientInterface.errorHandler { _, _ ->
            mainFragmentViewModel.setAppReady()
            mainViewModel.destroySplashLiveData.value = true
            mainViewModel.cancelTimeoutForLoadingContent()
            true
        }

        // One-shot signal, reset to false after the cache is cleared.
        mainViewModel.clearCacheLiveData.observe(viewLifecycleOwner) {
            if (it) {
                webView.clearCache(true)
                mainViewModel.clearCacheLiveData.value = false
            }
        }

        val activity = requireActivity()
        // The passed lambda finishes the activity.
        val webViewBackPressedCallback = WebViewBackPressedCallback(webView) {
            activity.finish()
        }

        // Enabled only after the splash is gone, so back presses during the splash go to other
        // handlers.
        mainViewModel.destroySplashLiveData.observe(viewLifecycleOwner) {
            webViewBackPressedCallback.isEnabled = it
        }

        // Sets the initial state at once, because observers only receive values after the view
        // starts.
        webViewBackPressedCallback.isEnabled = mainViewModel.destroySplashLiveData.value == true

        // Registered with viewLifecycleOwner, so it is removed together with the view.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, webViewBackPressedCallback.afterWebAppInterception(jsNativeBridge))

        // Each switchMap level re-evaluates when its source changes. A deep link passes only when
        // the app is ready and insets have arrived; otherwise null is emitted. Example: a link set
        // early yields null, and the same link comes through after setAppReady.
        // distinctUntilChanged stops one link from being handled twice.
        mainFragmentViewModel.appReadyLiveData.switchMap { appReady ->
            insetsDeliveredLiveData.switchMap { insetsDelivered ->
                mainViewModel.deepLinkUriLiveData.map { deepLink ->
                    (deepLink.takeIf {
                        (appReady && insetsDelivered)
                    }).also {
                        if (deepLink != null) {
                            if (appReady) {
                                Log.d(TAG, "Propagating deeplink ${it} to started web app")
                            } else {
                                Log.d(TAG, "Holding back $deepLink because web app did not yet signal start")
                            }
                        }
                    }
                }
            }
        }.distinctUntilChanged().observe(viewLifecycleOwner) { deepLink ->
            deepLink?.let {
                // An http link opens in an external app only if the resolving activity does not
                // belong to this app, which avoids looping back here. Errors are swallowed. Other
                // schemes, such as the language launcher's hub link, become a NavigateRequest.
                if (deepLink.toString().startsWith("http")) {
                    Log.d(TAG, "Trying to externally open http deeplink $deepLink")
                    runCatching {
                        Intent(Intent.ACTION_VIEW, deepLink).also { intent ->
                            if (requireContext().packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName != requireContext().packageName) {
                                startActivity(intent)
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Sending navigate request with deeplink ${deepLink} to native bridge")
                    NavigateRequest(deepLink.toString()).submit(jsNativeBridge)
                }
                // Cleared so the link is consumed once. The null emission that follows is ignored.
                mainViewModel.deepLinkUriLiveData.value = null
            }
        }

        // Navigation to geofencing settings waits for the app to be ready. The pending flag is
        // then reset asynchronously with postValue.
        mainFragmentViewModel.appReadyLiveData.switchMap { appReady ->
            mainFragmentViewModel.showSettingsPendingLiveData.map { showSettingsPending ->
                appReady && showSettingsPending
            }
        }.observe(viewLifecycleOwner) {
            if (it) {
                NavigateRequest.geofencingSettings().submit(jsNativeBridge)
                mainFragmentViewModel.showSettingsPendingLiveData.postValue(false)
            }
        }

        // Opens the geofencing modal and records that the user has seen the feature.
        mainFragmentViewModel.showGeofencingIntroductionPendingLiveData.observe(viewLifecycleOwner) {
            if (it) {
                jsNativeBridge.openGimbalModal()
                mainFragmentViewModel.geofencing.userIsAwareOfFeature = true
            }
        }

        // One-shot signal, reset after the web app has been told.
        mainViewModel.avatarRepository.avatarChangedLiveData.observe(viewLifecycleOwner) {
            if (it) {
                UserPictureChangedRequest().submit(jsNativeBridge)
                mainViewModel.avatarRepository.avatarChangedLiveData.value = false
            }
        }


        // Bound to the view's scope, so collection stops when the view is destroyed and restarts
        // on every start.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeScreenReaderState(screenReaderMonitor, jsNativeBridge)
            }
        }

    }


    // Does nothing when the fragment is not attached to an activity.
    fun handleUrl(url: String) {
        activity?.let {
            try {
                // Calendar URLs are consumed by cyneriaWrapper; everything else is handed to an
                // external app, and failures are only logged.
                if (cyneriaWrapper.subscribe(url)) {
                    // intercepted
                } else {
                    it.launchExternally(Uri.parse(url))
                }
            } catch (ex: Exception) {
                Log.w(TAG, ex)
            }
        }
    }

    // Cleared before super, so nullable users stop reaching the bridge of the destroyed WebView.
    override fun onDestroyView() {
        jsNativeBridge = null
        super.onDestroyView()
    }

    // Called by JsNativeBridge when the web app reports readiness. Steps in order: cancel the
    // timeout, attach the message monitor, set push tags if present, post splash removal, mark the
    // app ready (which releases held deep links and settings navigation), record the app start and
    // create the dev buttons once.
    internal fun onWebAppReady(jsNativeBridge: JsNativeBridge, pushTags: List<String>?) {
        mainViewModel.cancelTimeoutForLoadingContent()
        messageCenterMonitor.jsNativeBridge = jsNativeBridge
        pushTags?.let {
            NotificationBroker.initializePushTags(pushTags)
        }


        mainViewModel.destroySplashLiveData.postValue(true)
        mainFragmentViewModel.setAppReady()
        Bayer04Application.INSTANCE.preferences.recordAppStart()
        installDevButtons(jsNativeBridge)
    }

    private fun installDevButtons(jsNativeBridge: JsNativeBridge) {
        if (devButtons == null) {
            devButtons = DevButtons(jsNativeBridge)
        }
    }


    // Called by the gesture detector outside LIVE.
    internal fun selectUrl() {
        UrlSelectionDialogFragment().show(childFragmentManager, "url_selection")
    }


    // Saves the crop source for onCreate to restore.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_AVATAR_SOURCE_URI, avatarSourceUri)
    }

    // Tells the web app it is in the foreground. If the notification permission now differs from
    // what the bridge last reported, for example after the user changed it in system settings, the
    // web app is notified.
    override fun onResume() {
        super.onResume()
        jsNativeBridge?.sendWentForeground()
        jsNativeBridge?.reportedPostNotificationPermission?.takeIf {
            it != postNotificationsPermissionManager.isPostNotificationsPermissionGranted
        }?.let {
            notifyUserPreferencesChanged()
        }
    }

    // The background notice is sent before super.onPause.
    override fun onPause() {
        jsNativeBridge?.sendWentBackground()
        super.onPause()
    }
}
