/*
 * Passes through only true values from the wrapped Boolean flow and drops every false.
 */
package de.pridaren.werkself.mobile.android.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PollLiveMatchFilter(private val flow: Flow<Boolean>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect { value ->
      if (value) collector.emit(value)
    }
  }
}
