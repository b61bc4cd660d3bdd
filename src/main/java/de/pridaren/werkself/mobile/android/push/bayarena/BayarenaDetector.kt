/*
 * Decides whether the device is on one particular network by probing a fixed HTTPS address
 * whenever Wi-Fi connectivity changes. The result is published as LiveData. A
 * BroadcastReceiverNetworkStateCallbackStrategy feeds Wi-Fi updates into onWifiConnectivityUpdate.
 * That method runs the probe on one background thread and posts true, false, or null when
 * disabled. Changes are copied into NotificationBroker.userInBayarena.
 */
package de.pridaren.werkself.mobile.android.push.bayarena

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged

import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import de.pridaren.werkself.mobile.android.util.log

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class BayarenaDetector(val app: Bayer04Application) : LifecycleObserver {

    private val mutableLiveData = MutableLiveData<Boolean>()

    /**
     * distinctUntilChanged drops repeated values, so observers and the broker only see actual
     * changes.
     */
    val inArenaLiveData: LiveData<Boolean> = mutableLiveData.distinctUntilChanged()

    init {
        // This observer is never removed, so the broker flag follows the detector for its whole
        // life; a null (disabled) counts as false.
        inArenaLiveData.observeForever { inArena ->
            NotificationBroker.userInBayarena = inArena == true
        }
    }

    var enabled: Boolean
        get()        = networkStateCallbackStrategy.enabled
        set(value) { networkStateCallbackStrategy.enabled = value }

    /**
     * Must be declared before the strategy: the strategy's constructor already calls
     * onWifiConnectivityUpdate, which submits work to this executor.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()

    private val networkStateCallbackStrategy : NetworkStateCallbackStrategy =
        BroadcastReceiverNetworkStateCallbackStrategy(this)
    
    internal fun onWifiConnectivityUpdate(wifiConnected: Boolean) {
        executor.submit {
            if (enabled) {
                if (wifiConnected) {
                    var bayarenaDetected = false
                    try {
                        with(URL("https://wlan.pridaren.de").openConnection()) {
                            if (this is HttpURLConnection) {
                                // Only an HTTP 200 counts as detected; other codes, non-HTTP
                                // connections and exceptions all leave the value false.
                                bayarenaDetected = responseCode == HttpURLConnection.HTTP_OK
                                disconnect()
                            }
                        }
                    }
                    catch (ex: Exception) {
                        log("Error", ex)
                    }
                    mutableLiveData.postValue(bayarenaDetected)
                }
                else {
                    mutableLiveData.postValue(false)
                }
            }
            else {
                mutableLiveData.postValue(null)
            }
        }
    }
}
