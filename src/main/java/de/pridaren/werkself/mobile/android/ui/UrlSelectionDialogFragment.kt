package de.pridaren.werkself.mobile.android.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.databinding.DialogUrlSelectionBinding

/**
 * Lets testers enter the start URL of the web app (non-live stages only). Saving the URL that is
 * already set clears the WebView cache instead; a blank URL returns to the default.
 */
class UrlSelectionDialogFragment : DialogFragment() {

    private val mainViewModel: MainViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val binding = DialogUrlSelectionBinding.inflate(LayoutInflater.from(requireContext()))
        val currentUrl = Bayer04Application.INSTANCE.preferences.baseUrl
        // orEmpty keeps a missing URL from showing as "null" in the hint.
        binding.currentUrlHint.text = getString(R.string.url_selection_current, currentUrl.orEmpty())
        binding.url.setText(currentUrl)

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.url_selection_title)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                mainViewModel.setStartUrlOrClearCache(binding.url.text?.toString()?.trim())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * While the dialog shows, the shake gesture that opens it is off.
     */
    override fun onStart() {
        super.onStart()
        // Runs each time the dialog starts again, so the flag is set once more after it returns.
        mainViewModel.changeUrlSelectionDialogShowingLiveData.value = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared before super, whatever closed the dialog.
        mainViewModel.changeUrlSelectionDialogShowingLiveData.value = false
        super.onDismiss(dialog)
    }
}
