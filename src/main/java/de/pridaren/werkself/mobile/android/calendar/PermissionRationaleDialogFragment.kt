/*
 * Shows a two-button alert and, whenever it is dismissed, reports a bundle under REQUEST_KEY whose
 * RESULT_ACCEPTED flag is true only if the positive button was pressed.
 */
package de.pridaren.werkself.mobile.android.calendar

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import de.pridaren.werkself.mobile.android.R

/**
 * Show an explanation of why we need calendar permissions,
 * offering to grant the permission or abort.
 */
class PermissionRationaleDialogFragment : DialogFragment() {
    companion object {
        const val REQUEST_KEY = "permissionRationale"
        const val RESULT_ACCEPTED = "accepted"
    }

    /**
     * Stays false for the negative button or any other dismissal, such as a back press, so those
     * paths report false.
     */
    private var accepted: Boolean = false

    private val listener =
        DialogInterface.OnClickListener { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                accepted = true
            }
            // Dismissing triggers onDismiss, which delivers the result.
            dismiss()
        }

    override fun onDismiss(dialog: DialogInterface) {
        // Sending the result here rather than in the click listener also covers dismissals without
        // a button press.
        setFragmentResult(
            REQUEST_KEY,
            bundleOf(RESULT_ACCEPTED to accepted),
        )
        super.onDismiss(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog
            .Builder(requireContext())
            .setTitle(R.string.title_calendar_permission)
            .setMessage(R.string.msg_calendar_permission)
            .setPositiveButton(R.string.btn_ok, listener)
            .setNegativeButton(R.string.btn_no_thanks, listener)
            .create()
}
