package de.pridaren.werkself.mobile.android.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

class MainFragmentOwnerFactoryProvider(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {
    /**
     * Resolving the lazy owner here may create it. An owner without a default factory, such as a
     * plain ViewModelStoreOwner, falls back to the fragment.
     */
    override fun invoke(): ViewModelProvider.Factory {
        // If the ViewModel owner provides an explicit factory, simply use it.
        return (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?:
               // Otherwise fall back to the fragment's default provider factory.
               fragment.defaultViewModelProviderFactory
    }
}
