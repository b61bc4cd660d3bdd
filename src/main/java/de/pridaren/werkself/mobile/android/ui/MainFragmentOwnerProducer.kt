/*
 * Adapts the given owner-producing function to a class, forwarding every call to it unchanged.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.lifecycle.ViewModelStoreOwner

class MainFragmentOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    override fun invoke() = ownerProducer()
}
