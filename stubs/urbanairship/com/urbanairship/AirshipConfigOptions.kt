// Stand-in for the push SDK's AirshipConfigOptions: a small working replacement, written from the
// app's calls. Only what this device uses is kept: the features enabled at takeoff, whether
// analytics runs, and the notification icon.
package com.urbanairship

import androidx.annotation.DrawableRes

class AirshipConfigOptions private constructor(
    internal val enabledFeatures: Set<PrivacyManager.Feature>,
    internal val analyticsEnabled: Boolean,
    @DrawableRes internal val notificationIcon: Int,
) {
    companion object {
        const val SITE_EU = "EU"
    }

    class Builder {
        private var enabledFeatures: Set<PrivacyManager.Feature> = PrivacyManager.Feature.entries.toSet()
        private var analyticsEnabled = true
        private var notificationIcon = 0

        // There is no push cloud to register with here, so the app key and secret, the production
        // flag, the site and the remote-config requirement are accepted and not kept.
        fun setProductionAppKey(appKey: String?): Builder = this
        fun setProductionAppSecret(appSecret: String?): Builder = this
        fun setInProduction(inProduction: Boolean): Builder = this
        fun setSite(site: String): Builder = this
        fun setRequireInitialRemoteConfigEnabled(required: Boolean): Builder = this

        fun setAnalyticsEnabled(enabled: Boolean): Builder {
            analyticsEnabled = enabled
            return this
        }

        /** The privacy-manager features enabled at takeoff; none when called without arguments. */
        fun setEnabledFeatures(vararg features: PrivacyManager.Feature): Builder {
            enabledFeatures = features.toSet()
            return this
        }

        fun setNotificationIcon(@DrawableRes icon: Int): Builder {
            notificationIcon = icon
            return this
        }

        fun build() = AirshipConfigOptions(enabledFeatures, analyticsEnabled, notificationIcon)
    }
}
