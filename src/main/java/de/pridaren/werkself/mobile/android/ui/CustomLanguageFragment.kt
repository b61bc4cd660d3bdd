/*
 * Fragment base that passes the context through applyUserLocale before calling super.onAttach. The
 * two constructors match Fragment's, with or without a content layout.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import de.pridaren.werkself.mobile.android.language.applyUserLocale

/**
 * Fragment class that respect user-defined language.
 */
open class CustomLanguageFragment : Fragment {

  constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)
  constructor()

  override fun onAttach(context: Context) {
    super.onAttach(context.applyUserLocale())
  }
}
