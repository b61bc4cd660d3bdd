/*
 * Supplies the host activity's ViewModelStore, so ViewModels created through it live in the
 * activity's scope.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class MainFragmentActivityStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
