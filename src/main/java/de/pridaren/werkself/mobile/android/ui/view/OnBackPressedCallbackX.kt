package de.pridaren.werkself.mobile.android.ui.view

import android.os.Handler
import android.os.Looper

import androidx.activity.OnBackPressedCallback

import de.pridaren.werkself.mobile.android.webext.HandleBackPressRequest
import de.pridaren.werkself.mobile.android.webext.JsNativeBridge

/**
 * Returns a callback that first asks the page to handle the back press and runs the receiver only
 * when the page did not. It is enabled exactly while the receiver is, so it is registered in the
 * receiver's place.
 */
fun OnBackPressedCallback.afterWebAppInterception(webAppInterceptor: JsNativeBridge): OnBackPressedCallback {
    val wrapped = this
    // The wrapper starts from the receiver's current state, and the listener below keeps the two
    // in step afterwards.
    return object : OnBackPressedCallback(wrapped.isEnabled) {
        override fun handleOnBackPressed() {
            // The page answers on the bridge's thread; the receiver runs on the main thread.
            HandleBackPressRequest().submit(webAppInterceptor) { handled ->
                if (!handled) {
                    Handler(Looper.getMainLooper()).post { wrapped.handleOnBackPressed() }
                }
            }
        }
    }.also { interception ->
        OnBackPressedCallbacks.onEnabledChanged(wrapped) { interception.isEnabled = wrapped.isEnabled }
    }
}
