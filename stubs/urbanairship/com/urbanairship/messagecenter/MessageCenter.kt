// Stand-in for the push SDK's MessageCenter: a small working replacement, written from the app's
// calls. It holds the inbox; "show the message center" goes to the app's listener, since the
// stand-in has no message-center screen of its own.
package com.urbanairship.messagecenter

import android.content.SharedPreferences
import com.urbanairship.PrivacyManager
import com.urbanairship.UAirship

class MessageCenter internal constructor(store: SharedPreferences, privacyManager: PrivacyManager) {

    fun interface OnShowMessageCenterListener {
        /** True when the app showed the message (or the message center for a null id). */
        fun onShowMessageCenter(messageId: String?): Boolean
    }

    val inbox = Inbox(store, privacyManager)

    private var showListener: OnShowMessageCenterListener? = null

    fun setOnShowMessageCenterListener(listener: OnShowMessageCenterListener?) {
        showListener = listener
    }

    /**
     * Unhandled means nothing is shown; the SDK opens its own screen.
     */
    internal fun showMessageCenter(messageId: String?): Boolean = showListener?.onShowMessageCenter(messageId) == true

    companion object {
        @JvmStatic
        fun shared(): MessageCenter = UAirship.shared().messageCenter
    }
}
