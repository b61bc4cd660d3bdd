/*
 * Picks which screen fragment the main activity shows and which start URL the web content loads.
 * Pending language, teaching, consent, login and onboarding states are merged into one MainContent
 * value, checked in a fixed priority order. The stored base URL is combined with the current
 * language and a retry signal, so the localized start URL is emitted again when either input
 * changes or when triggerRetry sends on the channel. Splash, retry-button, deeplink and
 * login-redirect state sit in the SavedStateHandle so they survive process recreation, and timed
 * jobs flip the flags after a delay.
 */
package de.pridaren.werkself.mobile.android.ui

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import de.pridaren.werkself.mobile.android.BuildConfig
import de.pridaren.werkself.mobile.android.account.LoginFragment
import de.pridaren.werkself.mobile.android.appframe.Bayer04AppViewModel
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.appframe.asBayer04
import de.pridaren.werkself.mobile.android.consent.ConsentFragment
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.language.localizeUrl
import de.pridaren.werkself.mobile.android.util.SingleJobLauncher
import de.pridaren.werkself.mobile.android.util.thenAlso
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn

class MainViewModel(
    application: Application,
    private val savedStateHandle: SavedStateHandle,
) : Bayer04AppViewModel(application) {

    /**
     * A plain field, not kept in savedStateHandle, so unlike destroySplashLiveData it starts over
     * as false whenever the ViewModel is recreated.
     */
    var hasShownSplash = false

    /**
     * Enum containing information about which fragment to display as main content
     */
    enum class MainContent(val fragmentClass: Class<out Fragment>) {
        LANGUAGE_SELECTION(LanguageSelectionFragment::class.java),
        TEACHING(TeachingFragment::class.java),
        CONSENT(ConsentFragment::class.java),
        LOGIN(LoginFragment::class.java),
        ONBOARDING(OnboardingFragment::class.java),
        MAIN(MainFragment::class.java)
    }

    val pictureEditActionLiveData = MutableLiveData<PictureEditDialogFragment.Action>()

    private val languageManager = application.asBayer04.languageManager
    private val appPreferences = bayer04Application.preferences

    /**
     * Starts from the stored base URL, which may be null; as a StateFlow it drops assignments
     * equal to the current value.
     */
    private val startUrlFlow = MutableStateFlow(appPreferences.baseUrl)
    /** Emits the host of the start url whenever the start url changes. */
    val appHostFlow = startUrlFlow.map { url ->
        runCatching { if (url != null) Uri.parse(url)?.host else null }.getOrNull()
    }.filterNotNull()

    val currentLanguageLiveData: LiveData<Language> = languageManager.currentLanguageLiveData
    private val currentLanguageFlow = currentLanguageLiveData.asFlow()

    private val retryChannel = Channel<Unit>()
    /**
     * Emits once at collection start, after an optional 15 second wait on non-live stages, and
     * then once for every value sent by triggerRetry.
     */
    private val retryFlow = flow {
        // Only wait on non-live stages if the debug start delay is enabled
        if (Stage.CURRENT != Stage.LIVE && appPreferences.debugStartDelayEnabled) {
            delay(15.seconds)
        }

        emit(Unit)
        // emitAll consumes the channel, so each retry signal reaches only one collector; shareIn
        // below keeps this to a single upstream collection.
        emitAll(retryChannel)
    }

    /**
     * distinctUntilChanged sits before the retry combine, so unchanged language and URL produce no
     * new emission. A retry still passes the same URL through again, e.g. "x" is emitted a second
     * time.
     */
    private val localizedStartUrlFlow = currentLanguageFlow.combine(startUrlFlow) { language, url ->
        url?.localizeUrl(language)
    }.distinctUntilChanged()
        .combine(retryFlow) { url, _ -> url }
        .shareIn(viewModelScope, SharingStarted.Lazily)

    val startUrlLiveData: LiveData<String?> = localizedStartUrlFlow.asLiveData(context = viewModelScope.coroutineContext)

    /**
     * Emits whenever the user requests for the cache to be flushed.
     */
    val clearCacheLiveData = MutableLiveData<Boolean>()

    /**
     * The pending action of the [LanguageManager].
     */
    val pendingLanguageActionLiveData: LiveData<LanguageManager.Action> =
        languageManager.pendingActionFlow.run {
            // Adds logging of every pending action only on pre-production stages; otherwise the
            // flow is used unchanged.
            if (Stage.CURRENT.isPreProduction) {
                onEach { Log.i("MainViewModel", "Pending language action: $it") }
            } else {
                this
            }
        }.asLiveData(context = viewModelScope.coroutineContext)

    /**
     * Set and reset when login is initially required.
     */
    val isLoginPendingLiveData = bayer04Application.accessTokenRepository.isLoginPendingLiveData

    val isTeachingPendingLiveData = appPreferences.teachingPendingLiveData

    val consentRepository = (application as Bayer04Application).consentRepository
    val isConsentPendingLiveData = consentRepository.pendingLiveData

    val isOnboardingPendingLiveData = bayer04Application.userCustomizationRepository.onboardingPending

    val showRetryButtonLiveData = savedStateHandle.getLiveData("showRetryButton", false)

    val destroySplashLiveData = savedStateHandle.getLiveData("destroySplash", false)

    /**
     * The observer ignores its argument and re-reads every source. A source with no value yet
     * reads as null, which never equals true, so it counts as not pending. Example: consent and
     * login both pending gives CONSENT, because consent is checked first.
     */
    val mainContentLiveData = MediatorLiveData<MainContent?>().apply {
        val observer = Observer<Any?> {
            value = when {
                pendingLanguageActionLiveData.value == LanguageManager.Action.SELECT ->
                    MainContent.LANGUAGE_SELECTION

                isTeachingPendingLiveData.value == true -> MainContent.TEACHING

                isConsentPendingLiveData.value == true -> MainContent.CONSENT

                isLoginPendingLiveData.value == true -> MainContent.LOGIN

                isOnboardingPendingLiveData.value == true -> MainContent.ONBOARDING

                else -> MainContent.MAIN
            }.also {
                if (Stage.CURRENT.isPreProduction) Log.i("MainViewModel", "Setting mainContentLiveData to ${it.name}")
            }
        }

        addSource(pendingLanguageActionLiveData, observer)
        addSource(isTeachingPendingLiveData, observer)
        addSource(isConsentPendingLiveData, observer)
        addSource(isLoginPendingLiveData, observer)
        addSource(isOnboardingPendingLiveData, observer)
    }.distinctUntilChanged()

    val avatarRepository = Bayer04Application.INSTANCE.avatarRepository

    /**
     * Holds the deeplink url.
     */
    val deepLinkUriLiveData = savedStateHandle.getLiveData<Uri>("deeplink")

    private var splashScreenCancellationJob: Job? = null

    val changeUrlSelectionDialogShowingLiveData = MutableLiveData(false)

    val enforcePortraitLiveData = MutableLiveData<Boolean>()

    /**
     * A different URL is saved and then read back from preferences, so the flow carries whatever
     * the preferences store. The same URL instead requests a cache flush.
     */
    fun setStartUrlOrClearCache(url: String?) {
        if (appPreferences.baseUrl != url) {
            appPreferences.saveUrl(url)
            startUrlFlow.value = appPreferences.baseUrl
        } else {
            clearCacheLiveData.value = true
        }
    }

    /**
     * Does nothing once the splash is already marked destroyed. Otherwise it cancels any earlier
     * pending job, so only the delay of the latest call applies.
     */
    fun scheduleSplashDestruction(delay: Long = 500) {
        if (destroySplashLiveData.value != true) {
            splashScreenCancellationJob?.cancel()
            splashScreenCancellationJob = viewModelScope.launch(Dispatchers.Main) {
                try {
                    delay(delay)
                    destroySplashLiveData.value = true
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Inverts getLatestLanguagePropagated and passes the result to thenAlso, with a block that
     * marks the language as propagated.
     */
    fun propagateLanguageChange(): Boolean {
        return (!languageManager.getLatestLanguagePropagated()).thenAlso {
            languageManager.setLanguagePropagated()
        }
    }

    /**
     * Stored in savedStateHandle under STATE_LOGIN_REDIRECT_URI, so the value survives process
     * recreation.
     */
    var loginRedirectUri: String?
        get() = savedStateHandle[STATE_LOGIN_REDIRECT_URI]
        set(value) { savedStateHandle[STATE_LOGIN_REDIRECT_URI] = value }

    val currentLanguage: Language
        get() = languageManager.currentLanguage

    private val timeoutLauncher = SingleJobLauncher(viewModelScope)

    /**
     * Shows the retry button once RETRY_BUTTON_TIMEOUT_MS passes without
     * cancelTimeoutForLoadingContent being called.
     */
    fun startTimeoutForLoadingContent() {
        timeoutLauncher.launch(Dispatchers.Main) {
            delay(BuildConfig.RETRY_BUTTON_TIMEOUT_MS)
            showRetryButtonLiveData.value = true
        }
    }

    fun triggerRetry() {
        // Launched in a coroutine because send on this rendezvous channel suspends until retryFlow
        // collects the value.
        viewModelScope.launch {
            retryChannel.send(Unit)
        }
    }

    /**
     * postValue can be called from any thread, but the hidden state is applied later on the main
     * thread.
     */
    fun cancelTimeoutForLoadingContent() {
        timeoutLauncher.cancel()

        // Hide the retry button again
        showRetryButtonLiveData.postValue(false)
    }

    companion object {
        /**
         * Changing this key string would stop a previously saved redirect URI from being read
         * back.
         */
        const val STATE_LOGIN_REDIRECT_URI = "loginRedirctUri"
    }
}
