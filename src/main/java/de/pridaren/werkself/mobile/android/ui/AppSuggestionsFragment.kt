/*
 * Shows a dialog that lists AppSuggestion items passed in through the fragment's arguments.
 * setArguments stores the list in a bundle, and onCreateDialog reads it back and builds a
 * RecyclerView whose adapter creates one ItemAppSuggestionBinding row per suggestion. Each row's
 * holder gets the language manager, the fragment's open function and its lifecycle scope. open
 * launches the suggestion's URL outside the app and then closes the dialog.
 */
package de.pridaren.werkself.mobile.android.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.databinding.ItemAppSuggestionBinding
import de.pridaren.werkself.mobile.android.passbook.AppSuggestion

/**
 * Lists the wallet apps the web app suggests; tapping one opens its link and closes the dialog.
 */
class AppSuggestionsFragment : DialogFragment() {

    /**
     * Sets the suggestions to show as this fragment's arguments.
     */
    fun setArguments(appSuggestions: ArrayList<AppSuggestion>) {
        // Replaces any earlier arguments with a new bundle that holds only the suggestion list,
        // under ARG_APP_SUGGESTIONS.
        arguments = Bundle().apply { putParcelableArrayList(ARG_APP_SUGGESTIONS, appSuggestions) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val context = requireContext()
        // Missing arguments or a missing list both become an empty list, so the dialog then shows
        // no rows rather than failing.
        val appSuggestions = arguments
            ?.let { BundleCompat.getParcelableArrayList(it, ARG_APP_SUGGESTIONS, AppSuggestion::class.java) }
            .orEmpty()
        val languageManager = context.asBayer04App.languageManager

        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RecyclerView.Adapter<AppSuggestionViewHolder>() {
                // The row is inflated with the RecyclerView as parent only for layout params and
                // is not attached, since RecyclerView adds rows itself.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AppSuggestionViewHolder(
                    ItemAppSuggestionBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                    languageManager,
                    ::open,
                    lifecycleScope,
                )

                override fun getItemCount() = appSuggestions.size

                // Binding only assigns the suggestion at this position; the holder takes it from
                // there.
                override fun onBindViewHolder(holder: AppSuggestionViewHolder, position: Int) {
                    holder.appSuggestion = appSuggestions[position]
                }
            }
        }

        // The cancel button has no listener, so pressing it only closes the dialog.
        return AlertDialog.Builder(context)
            .setTitle(R.string.app_suggestions_title)
            .setView(list)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun open(appSuggestion: AppSuggestion) {
        // The link is launched before dismiss, while requireContext can still return the
        // fragment's context.
        requireContext().launchExternally(Uri.parse(appSuggestion.url))
        dismiss()
    }

    companion object {
        /**
         * The bundle key that setArguments writes and onCreateDialog reads; both must use this
         * same key.
         */
        private const val ARG_APP_SUGGESTIONS = "appSuggestions"
    }
}
