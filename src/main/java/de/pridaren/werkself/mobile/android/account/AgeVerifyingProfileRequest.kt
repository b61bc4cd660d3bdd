/*
 * Puts an age gate on a profile request. A profile that is old enough marks the token repository
 * as age-verified, is passed to NotificationBroker and is returned. Otherwise a sign-out with
 * reason AGE_VERIFICATION starts and AgeVerificationException is thrown. Errors from the profile
 * request itself pass through without touching ageVerified.
 */
package de.pridaren.werkself.mobile.android.account

import de.pridaren.werkself.mobile.android.appframe.HttpException
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import org.json.JSONException
import java.io.IOException

class AgeVerifyingProfileRequest(private val accessTokenRepository: AccessTokenRepository, baseUrl: String) {
    private val profileRequest = ProfileRequest(accessTokenRepository, baseUrl)

    class AgeVerificationException : Exception("User too young")

    @Throws(AgeVerificationException::class, HttpException::class, IOException::class, JSONException::class)
    operator fun invoke(): Profile {
        val profile = profileRequest()
        if (profile.isOldEnough()) {
            accessTokenRepository.ageVerified = true
            NotificationBroker.applyProfile(profile)
            return profile
        }
        accessTokenRepository.triggerSignOut(AccessTokenRepository.SignOutReason.AGE_VERIFICATION)
        throw AgeVerificationException()
    }
}
