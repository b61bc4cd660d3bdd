package de.pridaren.werkself.mobile.android.appframe

import android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_SPOKEN
import android.content.Context
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Monitors and makes available whether a screen reader (TalkBack) is enabled. */
class ScreenReaderMonitor(context: Context) {
    private val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)!!

    /** A flow that emits whether a screen reader is enabled whenever the accessibility state changes. */
    val screenReaderStateFlow: Flow<Boolean> = callbackFlow {
        val listener = AccessibilityStateChangeListener {
            // The listener flag only says whether accessibility is on, so spoken-feedback services
            // are checked as well.
            trySend(it && isScreenReaderEnabled)
        }
        accessibilityManager.addAccessibilityStateChangeListener(listener)
        // Removing the listener when the collector cancels keeps the manager from holding this
        // flow after collection ends.
        awaitClose {
            accessibilityManager.removeAccessibilityStateChangeListener(listener)
        }
    }

    /** Whether a screen reader is enabled (= at least one spoken feedback accessibility service is in use). */
    val isScreenReaderEnabled get() = accessibilityManager.getEnabledAccessibilityServiceList(FEEDBACK_SPOKEN).isNotEmpty()
}
