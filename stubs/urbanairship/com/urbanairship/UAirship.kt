// Stand-in for the push SDK's UAirship: a small working replacement, written from the app's calls.
// takeOff runs once at app start (StandInTakeoffProvider): it creates the app's Autopilot named in
// the manifest meta-data, builds the parts from its config options, then calls onAirshipReady.
package com.urbanairship

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.urbanairship.actions.DeepLinkListener
import com.urbanairship.analytics.Analytics
import com.urbanairship.automation.InAppAutomation
import com.urbanairship.channel.AirshipChannel
import com.urbanairship.contacts.Contact
import com.urbanairship.liveupdate.LiveUpdateManager
import com.urbanairship.messagecenter.MessageCenter
import com.urbanairship.push.PushManager
import java.util.Locale

class UAirship private constructor(
    internal val context: Context,
    val airshipConfigOptions: AirshipConfigOptions,
) {
    /** What the stand-in keeps on the device: tags, attributes, contact, inbox, opt-in flag. */
    private val store = context.getSharedPreferences("com.urbanairship.standin", Context.MODE_PRIVATE)

    val privacyManager = PrivacyManager(airshipConfigOptions.enabledFeatures)
    val urlAllowList = UrlAllowList()
    val analytics = Analytics(privacyManager, airshipConfigOptions.analyticsEnabled)
    val channel = AirshipChannel(store, privacyManager)
    val contact = Contact(store, privacyManager)
    val pushManager = PushManager(context, store, privacyManager, airshipConfigOptions)
    internal val messageCenter = MessageCenter(store, privacyManager)
    internal val inAppAutomation = InAppAutomation(privacyManager)
    internal val liveUpdateManager = LiveUpdateManager(context)

    internal var deepLinkHandler: DeepLinkListener? = null

    /** Called for a `^d` deep-link action when a notification is opened; true means handled. */
    fun setDeepLinkListener(listener: DeepLinkListener?) {
        deepLinkHandler = listener
    }

    /** The locale the channel reports to the cloud; there is no cloud here, so it is only logged. */
    fun setLocaleOverride(locale: Locale?) {
        Log.d(TAG, "locale override: $locale")
    }

    companion object {
        private const val TAG = "UAirship"
        internal const val AUTOPILOT_KEY = "com.urbanairship.autopilot"

        @Volatile
        private var instance: UAirship? = null

        /** The instance made by takeoff; throws before takeoff. */
        @JvmStatic
        fun shared(): UAirship = instance ?: throw IllegalStateException("Airship has not taken off")

        @JvmStatic
        fun getApplicationContext(): Context = shared().context

        /** Takes off once per application: reads the autopilot class from its meta-data. */
        @Synchronized
        internal fun takeOff(context: Context) {
            val app = context.applicationContext
            if (instance?.context === app) return
            @Suppress("DEPRECATION")
            val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            val autopilotClass = metaData?.getString(AUTOPILOT_KEY)
            if (autopilotClass == null) {
                Log.w(TAG, "No $AUTOPILOT_KEY meta-data, no takeoff")
                return
            }
            val autopilot = Class.forName(autopilotClass).getDeclaredConstructor().newInstance() as Autopilot
            // Null options give builder defaults here; the SDK loads the app's
            // airshipconfig.properties instead.
            val options = autopilot.createAirshipConfigOptions(app) ?: AirshipConfigOptions.Builder().build()
            val airship = UAirship(app, options)
            instance = airship
            airship.pushManager.start()
            autopilot.onAirshipReady(airship)
        }
    }
}
