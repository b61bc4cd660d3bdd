/*
 * Applies the shared settings for every app WebView. It enables JavaScript, DOM storage, multiple
 * windows and pinch zoom without on-screen controls. It blocks cross-file access from file URLs.
 */
package de.pridaren.werkself.mobile.android.ui.view

import android.content.Context
import android.webkit.WebSettings

import de.pridaren.werkself.mobile.android.appframe.Stage

fun WebSettings.common(context: Context) {
    // Adds an app token to the user agent, built from the stage's short name and a fixed suffix.
    userAgentString += " werkself/${Stage.CURRENT.short}8.4.2/2025052009"
    allowContentAccess = true
    allowFileAccess = true
    allowFileAccessFromFileURLs = false
    allowUniversalAccessFromFileURLs = false
    domStorageEnabled = true
    javaScriptCanOpenWindowsAutomatically = true
    javaScriptEnabled = true
    setBuiltInZoomControls(true)
    setDisplayZoomControls(false)
    setSupportMultipleWindows(true)
}
