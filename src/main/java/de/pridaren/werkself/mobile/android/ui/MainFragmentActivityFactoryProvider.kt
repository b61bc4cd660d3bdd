/*
 * Supplies the host activity's default ViewModel factory, looked up on each call; throws if the
 * fragment is detached.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class MainFragmentActivityFactoryProvider(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke() = fragment.requireActivity().defaultViewModelProviderFactory
}
