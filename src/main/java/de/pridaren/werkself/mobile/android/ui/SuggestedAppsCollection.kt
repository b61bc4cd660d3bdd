/*
 * Shows a new AppSuggestionsFragment for each non-null suggested apps value.
 */
package de.pridaren.werkself.mobile.android.ui

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun MainFragment.collectSuggestedApps() {
  mainFragmentViewModel.suggestedAppsStateFlow.filterNotNull().collectLatest { appData ->
    val fragment = AppSuggestionsFragment()
    fragment.setArguments(appData)
    fragment.show(childFragmentManager, "appSuggestions")

    // Clearing consumes the value, so a later collection will not show it again.
    mainFragmentViewModel.suggestedAppsStateFlow.value = null
  }
}
