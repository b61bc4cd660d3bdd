/*
 * Application subclass that builds the app's shared services and sets up global libraries at
 * start. Extension properties cast any Application or Context to it, and INSTANCE is set in the
 * constructor, before onCreate runs. Services are lazy properties, each created on first access.
 * onCreate installs StrictMode before super.onCreate, then sets up WebView debugging, the calfeed
 * reader library and Coil's image loader. Last, it touches a few services so they start right
 * away.
 */
package de.pridaren.werkself.mobile.android.appframe

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.util.DebugLogger
import com.cyneria.calfeedreaderlibrary.CalfeedReaderLibrary
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.account.AccessTokenRepository
import de.pridaren.werkself.mobile.android.account.UserCustomizationRepository
import de.pridaren.werkself.mobile.android.api.repository.MediaRepository
import de.pridaren.werkself.mobile.android.api.repository.TicketRepository
import de.pridaren.werkself.mobile.android.avatar.AvatarRepository
import de.pridaren.werkself.mobile.android.consent.ConsentRepository
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.passbook.Base64EncodedData
import de.pridaren.werkself.mobile.android.passbook.TypedByteArrayCoilFetcher
import de.pridaren.werkself.mobile.android.push.bayarena.BayarenaDetector
import de.pridaren.werkself.mobile.android.push.location.DummyGeofencing
import de.pridaren.werkself.mobile.android.push.location.Geofencing

/**
 * Throws ClassCastException if the application is not a Bayer04Application.
 */
val Application.asBayer04 get() = this as Bayer04Application

/**
 * Goes through applicationContext, so it also works from an Activity or Service context.
 */
val Context.asBayer04App get() = applicationContext as Bayer04Application

open class Bayer04Application : Application() {
    companion object {
        val TAG: String get() = Bayer04Application::class.java.simpleName

        lateinit var INSTANCE: Bayer04Application
    }

    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val accessTokenRepository by lazy { AccessTokenRepository(this) }
    val installationIdRepository by lazy { InstallationIdRepository(this) }
    val preferences by lazy { AppPreferences(this) }
    val consentRepository by lazy { ConsentRepository(this) }
    val userCustomizationRepository by lazy { UserCustomizationRepository(this) }
    val avatarRepository by lazy { AvatarRepository(this) }
    val geofencing: Geofencing by lazy { DummyGeofencing(this) }
    val languageManager: LanguageManager by lazy { LanguageManager(this) }
    val tracking: NoTracking by lazy { NoTracking() }
    val bayarenaDetector by lazy { BayarenaDetector(this) }

    val mediaRepository by lazy { MediaRepository(this) }
    val ticketRepository by lazy { TicketRepository(this) }

    init {
        // Set at construction, so INSTANCE can be used from onCreate onward; reading it before
        // that throws UninitializedPropertyAccessException.
        INSTANCE = this
    }

    override fun onCreate() {
        // Created before super.onCreate so that the policies, when enabled, cover the rest of
        // startup; the object itself is not kept.
        Bayer04StrictMode(tracking)
        super.onCreate()

        tracking.track("appStart")

        // Only the LIVE stage leaves WebView content debugging off.
        if (Stage.CURRENT != Stage.LIVE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        CalfeedReaderLibrary.init(this, R.string.cyneriaAuthenticatorAccountType)

        Coil.setImageLoader {
            ImageLoader.Builder(this).apply {
                // Coil logs debug output only on pre-production stages.
                if (Stage.CURRENT.isPreProduction) {
                    logger(DebugLogger())
                }

                // Adds SVG decoding and a fetcher that lets Base64EncodedData values be loaded as
                // images.
                componentRegistry(ComponentRegistry.Builder().apply {
                    add(SvgDecoder(this@Bayer04Application))
                    add(TypedByteArrayCoilFetcher(), Base64EncodedData::class.java)
                }.build())
            }.build()
        }

        accessTokenRepository.eventuallyRefreshToken()
        // Reading a lazy property runs its initializer, and the value is thrown away.
        geofencing // Start lazy initialization
        bayarenaDetector
    }

    override fun onLowMemory() {
        tracking.track("lowMemory")
        super.onLowMemory()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
