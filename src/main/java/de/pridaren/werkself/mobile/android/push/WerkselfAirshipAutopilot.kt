/*
 * Configures the Airship SDK at startup with production credentials and the EU site, and enables
 * analytics and privacy features only when consent is stored. Once Airship is ready, the instance
 * is passed to NotificationBroker. Firebase is initialized just before the config is returned.
 */
package de.pridaren.werkself.mobile.android.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.Autopilot
import com.urbanairship.UAirship
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.appframe.asBayer04App

class WerkselfAirshipAutopilot : Autopilot() {
    override fun onAirshipReady(airship: UAirship) {
        // Lets the base class finish its setup before NotificationBroker starts using the
        // instance.
        super.onAirshipReady(airship)
        NotificationBroker.onAirshipReady(airship)
    }

    override fun createAirshipConfigOptions(context: Context): AirshipConfigOptions {
        val packageName = context.getString(R.string.app_id)
        // The app key and secret come from constant strings passed through a PreddleCanter built
        // from the app_id string resource.
        val preddleCanter = PreddleCanter(packageName)
        val configBuilder = AirshipConfigOptions.Builder()
        configBuilder.apply {
            setProductionAppKey(
                preddleCanter.cant("720a3b06275f422a361d00263e33145d2b34252c2415")
            )
            setProductionAppSecret(
                preddleCanter.cant("212b4f0d4456623537121c0021243020012f31032815")
            )
            setInProduction(true)
        }
        val consentRepository = context.asBayer04App.consentRepository
        configBuilder.setSite(AirshipConfigOptions.SITE_EU)
        // Startup does not wait for the initial remote config.
        configBuilder.setRequireInitialRemoteConfigEnabled(false)
        // Consent is read once here, so both analytics and the enabled features reflect only the
        // stored state at startup.
        val isConsented = consentRepository.isAirshipConsented()
        configBuilder.setAnalyticsEnabled(isConsented)
        if (isConsented) {
            configBuilder.setEnabledFeatures(
                *NotificationBroker.privacyManagerFeatures
            )
        } else {
            // With no arguments, no privacy-manager feature is enabled and the SDK starts with
            // everything off.
            configBuilder.setEnabledFeatures()
        }

        configBuilder.setNotificationIcon(R.drawable.ic_radio_notification)
        val config = configBuilder.build()
        // Runs before the config is returned, so Firebase is set up before Airship starts with
        // this config.
        FirebaseApp.initializeApp(context)
        return config
    }
}
