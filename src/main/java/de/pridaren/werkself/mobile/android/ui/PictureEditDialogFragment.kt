package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.language.applyUserLocale

class PictureEditDialogFragment : DialogFragment() {

    val viewModel: MainViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        return with(AlertDialog.Builder(requireContext())) {
            setTitle(getString(R.string.picture_options_title))
            // The handler maps taps by position: 0 is camera and 1 is gallery. The delete entry
            // appears only when the cropped avatar file exists and is non-empty, so the cancel
            // entry's index depends on that file: index 2 deletes only when it is not the last
            // entry, cancel.
            val items = listOfNotNull(
                getText(R.string.picture_option_camera),
                getText(R.string.picture_option_gallery),
                viewModel.avatarRepository.getCroppedAvatarFile()?.takeIf {
                    it.exists() && it.length() > 0
                }?.let {
                    getText(R.string.picture_option_delete).applyStyleSpan(Typeface.ITALIC)
                },
                getText(R.string.picture_option_cancel).applyStyleSpan(Typeface.BOLD),
            ).toTypedArray()
            setItems(items) { _, which ->
                when (which) {
                    0 -> viewModel.pictureEditActionLiveData.value = Action.CAMERA
                    1 -> viewModel.pictureEditActionLiveData.value = Action.GALLERY
                    2 -> if (which < items.lastIndex) viewModel.avatarRepository.clear()
                }
            }
            create()
        }
    }

    private fun CharSequence.applyStyleSpan(style: Int): Spannable {
        val spannable = SpannableString.valueOf(this)
        // The span covers the whole text, from 0 to length, with no span flags.
        spannable.setSpan(StyleSpan(style), 0, length, 0)
        return spannable
    }

    override fun onAttach(context: Context) {
        // The dialog texts come from this context, so wrapping it with the user locale makes the
        // options follow the in-app language.
        super.onAttach(context.applyUserLocale())
    }

    enum class Action {
        CAMERA,
        GALLERY
    }
}
