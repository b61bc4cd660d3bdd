/*
 * A switchable source of Wi-Fi state updates; BayarenaDetector delegates its enabled flag to it.
 */
package de.pridaren.werkself.mobile.android.push.bayarena

interface NetworkStateCallbackStrategy {
    var enabled: Boolean
}
