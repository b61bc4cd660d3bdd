/*
 * Suspends until the fragment's view model emits an app host, then returns that first value.
 */
package de.pridaren.werkself.mobile.android.ui

import kotlinx.coroutines.flow.first

class MainFragmentAppHostReader(private val fragment: MainFragment) {
    suspend operator fun invoke() = fragment.mainViewModel.appHostFlow.first()
}
