@file:JvmName("SquareViewMessageExtenderKt")

package de.pridaren.werkself.mobile.android.push

import android.content.Context
import com.urbanairship.automation.InAppAutomation

/**
 * Replaces any content extender already set on in-app messaging; call after Airship has taken off.
 */
fun installSquareViewInAppAutomationMessageExtender(context: Context) {
    InAppAutomation.shared().inAppMessaging.messageContentExtender =
        SquareViewMessageExtender(
            context = context,
        )
}
