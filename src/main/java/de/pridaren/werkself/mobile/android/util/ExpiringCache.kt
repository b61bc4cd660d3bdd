/*
 * Holds one value that reads back as null once timeoutMillis of elapsed realtime have passed since
 * it was last set.
 */
package de.pridaren.werkself.mobile.android.util

import android.os.SystemClock
import java.util.concurrent.TimeUnit

class ExpiringCache<T>(val timeoutMillis: Long) {

    constructor(timeout: Long, timeUnit: TimeUnit) : this(timeUnit.toMillis(timeout))

    /**
     * Starting at Long.MIN_VALUE makes purge treat the empty cache as already expired.
     */
    private var pendingEviction = Long.MIN_VALUE

    var value: T? = null
        set(value) {
            pendingEviction = SystemClock.elapsedRealtime() + timeoutMillis
            field = value
        }
        get() {
            purge()
            return field
        }

    fun purge() {
        if (SystemClock.elapsedRealtime() > pendingEviction) {
            // Clearing goes through the setter, so pendingEviction moves forward again.
            value = null
        }
    }
}
