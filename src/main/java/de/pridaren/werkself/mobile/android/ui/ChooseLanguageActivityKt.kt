@file:JvmName("ChooseLanguageActivityKt")

package de.pridaren.werkself.mobile.android.ui

import android.app.Activity

/**
 * This does nothing unless hosted in ChooseLanguageActivity. If the selection is unchanged, the
 * activity finishes without setting RESULT_OK.
 */
fun LanguageSelectionFragment.onLanguageSelected(didChange: Boolean) {
  (activity as? ChooseLanguageActivity)?.run {
    if (didChange) {
      setResult(Activity.RESULT_OK)
    }

    finish()
  }
}
