/*
 * Relays the web app's ready signal, with its bridge and optional push tags, to the fragment's
 * onWebAppReady.
 */
package de.pridaren.werkself.mobile.android.ui

import de.pridaren.werkself.mobile.android.webext.JsNativeBridge

class MainFragmentWebAppReadyCallback(private val fragment: MainFragment) : (JsNativeBridge, List<String>?) -> Unit {
    override fun invoke(jsNativeBridge: JsNativeBridge, pushTags: List<String>?) {
        fragment.onWebAppReady(jsNativeBridge, pushTags)
    }
}
