/*
 * Listens for Wi-Fi network-state broadcasts and tells its BayarenaDetector whether Wi-Fi is
 * connected. Toggling enabled registers or unregisters the receiver and pushes an immediate
 * update, so the detector probes again or resets.
 */
package de.pridaren.werkself.mobile.android.push.bayarena

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager

import androidx.core.content.ContextCompat

class BroadcastReceiverNetworkStateCallbackStrategy(
    private val bayarenaDetector: BayarenaDetector,
    enabled: Boolean = true) : BroadcastReceiver(), NetworkStateCallbackStrategy {

    override var enabled : Boolean = enabled
        set(value) {
            if (field != value) {
                field = value
                onEnabledChanged()
            }
        }

    /**
     * The property initializer does not run the setter, so this call performs the first register
     * or unregister.
     */
    init {
        onEnabledChanged()
    }

    private val app get() = bayarenaDetector.app

    private fun onEnabledChanged() {
        var wifiConnected = false
        if (enabled) {
            try {
                val intent = ContextCompat.registerReceiver(app,
                    this@BroadcastReceiverNetworkStateCallbackStrategy,
                    IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION),
                    ContextCompat.RECEIVER_EXPORTED
                )
                // registerReceiver returns the last sticky broadcast for this action, if there is
                // one, which gives the current state without waiting for a change.
                wifiConnected = if(intent != null) { isWifiConnected(intent) == true } else false
            }
            catch(_ : Throwable) { }
        }
        else {
            try {
                // Unregistering a receiver that was never registered throws; the catch keeps
                // disabling from failing.
                app.unregisterReceiver(this@BroadcastReceiverNetworkStateCallbackStrategy)
            }
            catch(_ : Throwable) { }
        }
        // Runs in both branches; when disabled or when registration fails, false is passed, and
        // the detector itself posts null while disabled.
        bayarenaDetector.onWifiConnectivityUpdate(wifiConnected)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val wifiConnected = isWifiConnected(intent)
        // A null result means the intent carried no NetworkInfo, so the update is ignored rather
        // than treated as a disconnect.
        if (wifiConnected != null) {
            bayarenaDetector.onWifiConnectivityUpdate(wifiConnected)
        }
    }

    private fun isWifiConnected(intent: Intent) : Boolean? {
        val extras = intent.extras ?: return null
        return extras.getParcelable<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)?.let {
            it.type == ConnectivityManager.TYPE_WIFI &&
            it.state == NetworkInfo.State.CONNECTED
        }
    }
}
