// Stand-in for the push SDK's InAppAutomation: a small working replacement, written from the app's
// calls. A message from the cloud is shown only while automation is not paused and the
// IN_APP_AUTOMATION feature is enabled; the app's content extender shapes what is shown.
package com.urbanairship.automation

import com.urbanairship.PrivacyManager
import com.urbanairship.UAirship
import com.urbanairship.iam.InAppMessage
import com.urbanairship.iam.InAppMessageContentExtender
import com.urbanairship.iam.InAppMessagingInterface
import com.urbanairship.iam.content.InAppMessageDisplayContent

class InAppAutomation internal constructor(private val privacyManager: PrivacyManager) {

    var isPaused: Boolean = false

    val inAppMessaging: InAppMessagingInterface = object : InAppMessagingInterface {
        override var messageContentExtender: InAppMessageContentExtender? = null
    }

    /** The content to show for [message], extended by the app; null when nothing is shown. */
    internal fun display(message: InAppMessage): InAppMessageDisplayContent? {
        if (isPaused || !privacyManager.isEnabled(PrivacyManager.Feature.IN_APP_AUTOMATION)) return null
        return inAppMessaging.messageContentExtender?.extend(message) ?: message.displayContent
    }

    companion object {
        @JvmStatic
        fun shared(): InAppAutomation = UAirship.shared().inAppAutomation
    }
}
