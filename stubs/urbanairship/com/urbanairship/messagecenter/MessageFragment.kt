// Stand-in for the push SDK's MessageFragment: a small working replacement, written from the app's
// calls. Shows one inbox message's title and body, and marks it read.
package com.urbanairship.messagecenter

import android.os.Bundle
import androidx.core.text.HtmlCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

class MessageFragment : Fragment() {

    val messageId: String?
        get() = arguments?.getString(ARG_MESSAGE_ID)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val message = messageId?.let { MessageCenter.shared().inbox.getMessage(it) }
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                textSize = 20f
                text = message?.title
            })
            addView(TextView(context).apply {
                // The body is shown as compact HTML text in a TextView, unlike the SDK's message
                // fragment, which loads the message in a web view.
                text = message?.body?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) }
            })
        }
        message?.takeUnless { it.isRead }?.markRead()
        return ScrollView(context).apply { addView(content) }
    }

    companion object {
        private const val ARG_MESSAGE_ID = "messageId"

        @JvmStatic
        fun newInstance(messageId: String) = MessageFragment().apply { arguments = bundleOf(ARG_MESSAGE_ID to messageId) }
    }
}
