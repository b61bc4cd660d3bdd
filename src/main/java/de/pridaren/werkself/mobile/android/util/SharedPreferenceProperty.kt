package de.pridaren.werkself.mobile.android.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Creates a delegate property for storing values from and to a [SharedPreferences].
 *
 * Acquiring or setting this property's value offloads the reading and writing operations to its
 * associated [SharedPreferences] using given [get] and [set] functions.
 *
 * @param sharedPreferences The preferences to store the value in.
 * @param key The key used for storing the value in the preferences.
 * @param defaultValueFactory A factory method for constructing the default value used if no
 * preference entry exists for given [key].
 * @param get A getter function accessing [sharedPreferences].
 * @param set A setter function writing to an [SharedPreferences.Editor] obtained from
 * [sharedPreferences].
 * @param commit Set true if setter operations shall be concluded using a blocking method call,
 * instead of asynchronously using [SharedPreferences.Editor.apply()]. Defaults to true.
 * @param onPropertyChangeListener A callback invoked with the property's new value as
 * parameter.
 */
private class SharedPreferenceProperty<T : Any?>(
    private val sharedPreferences: SharedPreferences,
    private val key: String,
    private val defaultValueFactory: () -> T,
    private val get: SharedPreferences.(String, T) -> T,
    private val set: SharedPreferences.Editor.(String, T) -> Unit,
    private val commit: Boolean = true,
    private val onPropertyChangeListener: ((T) -> Unit)?
) : ReadWriteProperty<Any, T> {

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The factory runs on every read, even when a stored entry exists, so it should stay
        // cheap.
        val defaultValue = defaultValueFactory.invoke()
        return sharedPreferences.get(key, defaultValue)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // The scope function is Kotlin's apply, so the calls inside bind to the editor; the inner
        // apply() is SharedPreferences.Editor.apply, which queues the write asynchronously.
        sharedPreferences.edit().apply {
            set(key, value)
            if (commit) {
                commit()
            } else {
                apply()
            }
        }

        // The listener always receives the value just given to the setter, even if the write has
        // not yet reached disk when apply is used or commit reports failure.
        onPropertyChangeListener?.invoke(value)
    }
}
