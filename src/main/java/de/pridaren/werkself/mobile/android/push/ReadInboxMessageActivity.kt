/*
 * Shows one Airship message center message in a MessageFragment inside fragmentContainer, with the
 * message title above it. The message ID arrives as an intent extra, both on creation and through
 * onNewIntent. delegateMessageId replaces the fragment only when that ID differs from the one
 * already shown. The delete button removes the shown message from the inbox and finishes with
 * RESULT_OK, while done just finishes.
 */
package de.pridaren.werkself.mobile.android.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.urbanairship.messagecenter.MessageCenter
import com.urbanairship.messagecenter.MessageFragment
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.BuildValidator
import de.pridaren.werkself.mobile.android.databinding.ActivityInboxBinding
import de.pridaren.werkself.mobile.android.ui.BaseActivity

/**
 * Activity to display a single inbox message.
 */
class ReadInboxMessageActivity : BaseActivity() {
    companion object {
        const val EXTRA_MESSAGE_ID = "messageId"

        fun start(context: Context, messageId: String) {
            context.startActivity(createIntent(context, messageId))
        }

        fun createIntent(context: Context, messageId: String): Intent {
            val intent = Intent(context, ReadInboxMessageActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE_ID, messageId)
            // Lets start be called with a context that is not an activity, such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }

    lateinit var binding: ActivityInboxBinding

    private val inbox get() = MessageCenter.shared().inbox
    /**
     * Null when no fragment is attached yet or the container holds another fragment type.
     */
    private val messageFragment get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? MessageFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BuildValidator(this)
        binding = ActivityInboxBinding.inflate(layoutInflater)
        setContentView(binding.root)
        delegateMessageId(intent)

        binding.delete.setOnClickListener {
            val messageId = messageFragment?.messageId
            // Taps do nothing while no message fragment is shown.
            if (messageId != null) {
                inbox.deleteMessages(setOf(messageId))
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        binding.done.setOnClickListener { finish() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        delegateMessageId(intent)
    }

    private fun delegateMessageId(intent: Intent) {
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
        val oldFragment = messageFragment
        // A missing extra, or the ID that is already shown, keeps the current fragment, so a
        // repeated intent does not reload the message.
        if (messageId != null && messageId != oldFragment?.messageId) {
            val manager = supportFragmentManager
            val fragmentTransaction = manager.beginTransaction()
            if (oldFragment != null) {
                fragmentTransaction.remove(oldFragment)
            }
            fragmentTransaction.add(R.id.fragmentContainer, MessageFragment.newInstance(messageId))
            // Committing synchronously means messageFragment returns the new fragment right away,
            // which the delete handler and the next ID comparison rely on.
            fragmentTransaction.commitNowAllowingStateLoss()
            binding.title.text = inbox.getMessage(messageId)?.title
        }
    }
}
