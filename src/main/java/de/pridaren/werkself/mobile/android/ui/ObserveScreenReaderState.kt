/*
 * Forwards each screen reader state from the monitor to jsNativeBridge on the main dispatcher, and
 * suspends for as long as the flow is collected.
 */
package de.pridaren.werkself.mobile.android.ui

import de.pridaren.werkself.mobile.android.appframe.ScreenReaderMonitor
import de.pridaren.werkself.mobile.android.webext.JsNativeBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeScreenReaderState(screenReaderMonitor: ScreenReaderMonitor, jsNativeBridge: JsNativeBridge) {
  // collectLatest cancels an unfinished notification when a newer state arrives, so only the
  // latest state is sure to be delivered.
  screenReaderMonitor.screenReaderStateFlow.collectLatest { screenreaderState ->
    withContext(Dispatchers.Main) {
      jsNativeBridge.notifyDeviceInfoChanged(screenreaderState)
    }
  }
}
