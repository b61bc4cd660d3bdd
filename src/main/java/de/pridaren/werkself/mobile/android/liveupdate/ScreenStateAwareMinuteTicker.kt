package de.pridaren.werkself.mobile.android.liveupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.job
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Ticks each time another whole minute has passed since the start time, while the screen is on;
 * without a start time, or with the screen off, it is silent.
 */
class ScreenStateAwareMinuteTicker(context: Context, scope: CoroutineScope) {
    private val startTime = MutableStateFlow<Instant?>(null)
    /**
     * Only an explicit false counts as off; without a PowerManager the screen is taken to be on.
     */
    private val isScreenOn = MutableStateFlow(context.getSystemService(PowerManager::class.java)?.isInteractive != false)

    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action, here only SCREEN_OFF, counts as off.
            isScreenOn.value = intent.action == Intent.ACTION_SCREEN_ON
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    val tickFlow: Flow<Instant> = startTime
        .combine(isScreenOn) { startTime, isScreenOn -> startTime?.takeIf { isScreenOn } }
        .flatMapLatest { startTime ->
            if (startTime == null) emptyFlow() else flow {
                // Example: start 10:00:00, now 10:03:20, so 200000 mod 60000 is 20000 and the wait
                // is 40000 ms, until 10:04:00. mod stays non-negative even before the start, so
                // the wait is 1 to 60000 ms.
                while (true) {
                    val now = Clock.System.now()
                    emit(now)
                    // the next tick falls on the next whole minute counted from the start time
                    delay(60_000 - (now - startTime).inWholeMilliseconds.mod(60_000L))
                }
            }
        }
        // the last tick is kept for a collector that comes later, which combines it at once
        .shareIn(scope, SharingStarted.Eagerly, replay = 1)

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        ContextCompat.registerReceiver(context, screenStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The receiver lives as long as the scope's job and is unregistered when it completes.
        scope.coroutineContext.job.invokeOnCompletion { context.unregisterReceiver(screenStateReceiver) }
    }

    fun setStartTime(startTime: Instant?) {
        this.startTime.value = startTime
    }
}
