/*
 * Suspends until the view model's app host flow emits, then returns that first value.
 */
package de.pridaren.werkself.mobile.android.ui

import kotlinx.coroutines.flow.first

internal suspend fun MainFragment.awaitAppHost() : String {
  return mainViewModel.appHostFlow.first()
}
