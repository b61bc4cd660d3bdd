/*
 * Caches a single value in Preferences DataStore, keyed by the timestamp of the parameter it was
 * fetched for. fetch reads the stored entry through fetchFromCache and reuses it when the
 * timestamps match and getExpires reaches minExpires. Otherwise it calls fetchFromElsewhere and
 * writes the result back with storeInCache. Each store replaces the one previous entry.
 */
package de.pridaren.werkself.mobile.android.util

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.Instant
import kotlinx.coroutines.flow.first
import timber.log.Timber

class Cached<P, T : Any>( // P - parameter, T - value
    private val dataStore: DataStore<Preferences>,
    private val decodeFromString: (String) -> T,
    private val encodeToString: (T) -> String,
    private val getExpires: (Timestamped<T>) -> Instant,
    private val fetchFromElsewhere: suspend (Timestamped<P>) -> Timestamped<T>,
) {
    /**
     * storeInCache writes all three keys together, and an entry counts only when all three are
     * present.
     */
    private object Keys {
        val parameterTimestamp = stringPreferencesKey("parameter_timestamp")
        val dataTimestamp = stringPreferencesKey("data_timestamp")
        val dataValue = stringPreferencesKey("data_value")
    }

    /**
     * A missing key, an unparsable instant or a decode failure yields null, which sends fetch to
     * fetchFromElsewhere.
     */
    @Suppress("SwallowedException")
    private suspend fun fetchFromCache(): Pair<Instant, Timestamped<T>>? = runCatching {
        dataStore.data.first().run {
            val parameters = this[Keys.parameterTimestamp]
            val data = this[Keys.dataTimestamp]
            val value = this[Keys.dataValue]
            if (parameters != null && data != null && value != null) {
                Instant.parse(parameters) to Timestamped(Instant.parse(data), decodeFromString(value))
            } else {
                null
            }
        }
    }.getOrNull()

    private suspend fun storeInCache(
        parameterTimestamp: Instant,
        data: Timestamped<T>,
    ) {
        dataStore.edit {
            it.putAll(
                Keys.parameterTimestamp to parameterTimestamp.toString(),
                Keys.dataTimestamp to data.timestamp.toString(),
                Keys.dataValue to encodeToString(data.value),
            )
        }
    }

    // Returns the cached value if it belongs to the parameter's timestamp and expires no earlier than minExpires;
    // otherwise fetches a fresh value and caches it, or returns null if fetching fails
    suspend fun fetch(
        parameter: Timestamped<P>,
        minExpires: Instant,
    ): Timestamped<T>? = fetchFromCache().let { cachedWithDataTimestamp ->
        if (cachedWithDataTimestamp != null
            && getExpires(cachedWithDataTimestamp.second) >= minExpires
            && cachedWithDataTimestamp.first == parameter.timestamp
        ) {
            // Example: a matching parameter timestamp and an expiry of 12:00 return the cached
            // value for minExpires 11:00 but refetch for 13:00.
            cachedWithDataTimestamp.second
        } else {
            // A failed fetch is logged and becomes null; a failed cache write is ignored, so the
            // fresh value is still returned.
            runCatching {
                fetchFromElsewhere(parameter)
            }.onFailure {
                Timber.i(it)
            }.getOrNull()?.also {
                runCatching {
                    storeInCache(parameter.timestamp, it)
                }
            }
        }
    }
}
