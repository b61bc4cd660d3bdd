package de.pridaren.werkself.mobile.android.push

import com.urbanairship.push.PushMessage

/**
 * Tries to extract the deeplink from a [PushMessage].
 */
val PushMessage.deepLink: String?
    get() = getExtra("DeepLink") ?: actions["^d"]?.getString()
