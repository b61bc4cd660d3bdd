package de.pridaren.werkself.mobile.android.appframe

import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.IInterface
import java.lang.reflect.Proxy
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media.MediaBrowserServiceCompat
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.media.MediaPlaybackService
import org.robolectric.Shadows.shadowOf
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The app as Robolectric hosts it (Robolectric picks a "Test" class beside the manifest's one),
 * with what a device gives it first: the Android Keystore that the app's encrypted preferences and
 * files rely on (the host JVM has none, so this stands in for it with keys held in memory for the
 * process), its manifest's content providers, and a network that is validated (reaches the
 * internet), which work with a network constraint waits for. Its process is named after the
 * package, as on a device, where WorkManager runs work in-process only in that default process.
 * And what the radio needs of the device: its media browser service bound, the media session
 * service and an audio output that plays in real time.
 */
class TestBayer04Application : Bayer04Application() {
    init {
        // Registered once per JVM; a later application instance finds the provider already there.
        if (Security.getProvider(AndroidKeyStore.NAME) == null) Security.addProvider(AndroidKeyStore())
    }

    override fun onCreate() {
        // Keeps a process name Robolectric set, and falls back to the package otherwise.
        applicationInfo.processName = applicationInfo.processName ?: packageName
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // Capabilities of the current active network: Wi-Fi, with internet that is validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Each app starts in a fresh process on a device, while Robolectric keeps static singletons
        // between the tests of a sandbox: the startup initializers, WorkManager and the view model
        // factory (which holds its application) of an earlier app are forgotten, so that they start
        // anew for this one.
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // and so are the file paths FileProvider keeps for the earlier app's (since removed) files
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A device creates the manifest's content providers (the push SDK's takeoff, WorkManager's
        // start among them) before Application.onCreate; Robolectric does not.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach { info ->
                (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
            }
        // Runs after the resets and the providers, so the app's own onCreate finds them set up
        // anew.
        super.onCreate()
        // The media sessions the app creates are the system's to connect with their controllers.
        MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
            .set(getSystemService(MediaSessionManager::class.java), sessionManager())
        // A device binds the app's media browser service when asked; Robolectric hands over no binder
        // unless it is given one.
        val mediaService = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        // Robolectric's bindService hands this binder to whoever binds the component.
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, MediaPlaybackService::class.java),
            mediaService.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)),
        )
    }
}

/**
 * Stand-in for the device's media session service (Robolectric's answers nothing): each session it
 * creates gets a controller whose commands (`play`, `playFromUri`, `stop`, ...) reach that session's
 * callback as the matching `onPlay`, `onPlayFromUri`, `onStop`, ..., and whose metadata is what the
 * session last set, as on a device.
 */
private fun sessionManager(): ISessionManager = binderProxy(ISessionManager::class.java) { name, arguments ->
    if (name != "createSession") return@binderProxy null
    // The session's callback, taken from createSession's second argument; controller commands are
    // turned into calls on it.
    val callback = arguments[1] as ISessionCallback
    // Held per session: setMetadata stores it and getMetadata returns it.
    var metadata: MediaMetadata? = null
    val controller = binderProxy(ISessionController::class.java) { command, values ->
        if (command == "getMetadata") return@binderProxy metadata
        // Commands carry the calling package first; a call without one gets no answer.
        val packageName = values.firstOrNull() as? String ?: return@binderProxy null
        // For example, "playFromUri" becomes "onPlayFromUri".
        val target = "on" + command.replaceFirstChar { it.uppercase() }
        // The callback method takes pid and uid after the package name, hence two more parameters;
        // play(pkg) maps to onPlay(pkg, pid, uid).
        callback.javaClass.methods.firstOrNull { it.name == target && it.parameterCount == values.size + 2 }
            ?.invoke(callback, packageName, android.os.Process.myPid(), android.os.Process.myUid(), *values.drop(1).toTypedArray())
    }
    // The session answers getController with its controller and stores metadata; any other call
    // gets null.
    binderProxy(ISession::class.java) { method, values ->
        if (method == "setMetadata") metadata = values[0] as MediaMetadata?
        controller.takeIf { method == "getController" }
    }
}

/** Robolectric's media controller, with the metadata its session gives (see [sessionManager]). */
@Implements(MediaController::class)
class SessionMediaController : ShadowMediaController() {
    @field:RealObject
    private lateinit var controller: MediaController

    @Implementation
    override fun getMetadata(): MediaMetadata? = controller.sessionToken.binder?.metadata ?: super.getMetadata()
}

/** An interface of the system's binder calls answered by [answer] (null: no answer, or zero). */
private fun <T : IInterface> binderProxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T {
    // One Binder per proxy, returned on every asBinder call.
    val binder = Binder()
    return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, arguments ->
        when (method.name) {
            "asBinder" -> binder
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === arguments[0]
            "toString" -> type.simpleName
            else -> answer(method.name, arguments ?: emptyArray()) ?: when (method.returnType) {
                // A null answer cannot be unboxed to a primitive return type, so those get false
                // or zero.
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                Float::class.javaPrimitiveType -> 0f
                else -> null
            }
        }
    })
}

/**
 * Robolectric's audio output, playing the frames written at their rate as a device's does
 * (Robolectric's counts them played as soon as they are written, so a stream ran out at once).
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var track: AudioTrack
    /**
     * The head position at the last play, kept across pause and resume.
     */
    private var playedBefore = 0
    /**
     * 0 means play has never been called.
     */
    private var playingSince = 0L

    @Implementation
    override fun play() {
        playedBefore = playbackHeadPosition
        playingSince = System.nanoTime()
        super.play()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        // Nothing has been played before the first play.
        if (playingSince == 0L) return 0
        // At 44,100 Hz, 0.5 s after play with 1,000 frames played before: 1,000 + 22,050 = 23,050.
        val byClock = playedBefore + (System.nanoTime() - playingSince) * track.sampleRate / 1_000_000_000
        // The head never passes the frames actually written.
        return minOf(super.getPlaybackHeadPosition().toLong(), byClock).toInt()
    }
}

/** Stand-in for the device's "AndroidKeyStore" provider: AES keys generated and kept by alias. */
class AndroidKeyStore : Provider(NAME, "1.0", "Android Keystore stand-in") {
    init {
        // Registered by class name; the security framework creates the classes through their
        // no-argument constructors.
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Held in the companion object, so every Store sees the same keys, and they stay for the
         * whole process, across tests.
         */
        val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The time of the call, since no creation time is stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        /**
         * Only secret key entries are supported; raw bytes and certificates are refused.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy, so later changes to the map do not affect it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Keys live only in memory, so there is nothing to store or load.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Takes the alias and size from the KeyGenParameterSpec the app passes. */
    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by reflection from the spec the app passes; a size that is not positive keeps
            // the current one, 256 unless set before.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: size
        }

        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(size) }.generateKey().also { keys[alias] = it }
    }
}

/** Every step before the main shell done, in [language], as a user who finished them left it. */
fun Bayer04Application.finishOnboardingSteps(language: Language) {
    // Language set, teaching and consent done, login skipped, customization finished.
    languageManager.setLanguage(language)
    preferences.teachingPending = false
    consentRepository.pending = false
    accessTokenRepository.skipLogin()
    userCustomizationRepository.onboardingPending.setValue(false)
}
