/*
 * Always returns the same fragment it was built with.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.fragment.app.Fragment

class MainFragmentOwnerProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke() = fragment
}
