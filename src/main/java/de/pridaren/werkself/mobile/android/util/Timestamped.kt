package de.pridaren.werkself.mobile.android.util

import java.time.Instant

/**
 * A simple data decorator to tag (timestamp) any kind of value.
 *
 * @property timestamp The timestamp that is tagged to the value.
 * @property value The encapsulated value, typed by [T].
 */
data class Timestamped<T>(
    val timestamp: Instant,
    val value: T
)
