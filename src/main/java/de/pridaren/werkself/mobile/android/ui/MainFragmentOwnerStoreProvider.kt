/*
 * Returns the lazily resolved owner's ViewModelStore; the first call initializes the lazy owner.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

class MainFragmentOwnerStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke() = ownerDelegate.value.viewModelStore
}
