/*
 * Shows one button for each supported language and hides the buttons for languages not in
 * Language.availableLanguages. A click sets the language through the app's languageManager and
 * passes whether it changed to the inherited onLanguageSelected. On every resume the fragment
 * signals the splash through the activity-scoped MainViewModel.
 */
package de.pridaren.werkself.mobile.android.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.activityViewModels
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.databinding.FragmentLanguageSelectionBinding
import de.pridaren.werkself.mobile.android.language.Language

class LanguageSelectionFragment : CustomLanguageFragment(
    R.layout.fragment_language_selection
) {

    private val mainViewModel by activityViewModels<MainViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(FragmentLanguageSelectionBinding.bind(view)) {
            prepareOption(german, Language.DE)
            prepareOption(english, Language.EN)
            prepareOption(spanish, Language.ES)
        }
    }

    /**
     * A button gets a listener only if its language is available; otherwise GONE removes it from
     * the layout. For example, if ES is missing, the spanish button disappears.
     */
    private fun prepareOption(option: Button, language: Language) {
        if (Language.availableLanguages.contains(language)) {
            option.setOnClickListener { selectLanguage(language) }
        } else {
            option.visibility = View.GONE
        }
    }

    private fun selectLanguage(language: Language) {

        // setLanguage returns whether the language changed; that is what is passed on.
        val languageChanged = requireContext()
            .asBayer04App.languageManager
            .setLanguage(language)

        onLanguageSelected(languageChanged)
    }

    override fun onResume() {
        super.onResume()

        // Because the view model is activity-scoped, the flag is set on the instance shared with
        // the host activity, and it is set again on each resume.
        mainViewModel.destroySplashLiveData.value = true
    }
}
