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
) : ReadWriteProperty<Any?, T> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The factory runs on every read, even when a stored entry exists, so it should stay
        // cheap.
        val defaultValue = defaultValueFactory.invoke()
        return sharedPreferences.get(key, defaultValue)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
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

// Without preferences the property only holds its default value and persists nothing.
private fun <T> SharedPreferences?.property(
	key: String,
	defaultValueFactory: () -> T,
	get: SharedPreferences.(String, T) -> T,
	set: SharedPreferences.Editor.(String, T) -> Unit,
	onPropertyChangeListener: ((T) -> Unit)?
): ReadWriteProperty<Any?, T> =
	if (this != null) {
		// Backed by the given preferences: reads and writes go through the key with the supplied
		// accessor pair.
		SharedPreferenceProperty(
			this,
			key,
			defaultValueFactory,
			get,
			set,
			onPropertyChangeListener = onPropertyChangeListener
		)
	} else {
		// No storage to read from, so the value starts from the factory and changes live only in
		// memory.
		DummyProperty(defaultValueFactory)
	}

/**
 * The factory defaults to returning defaultValue, so passing only defaultValue is enough for a
 * fixed fallback.
 */
fun SharedPreferences?.string(
	key: String,
	defaultValue: String? = null,
	defaultValueFactory: () -> String? = { defaultValue },
	onPropertyChangeListener: ((String?) -> Unit)? = null
): ReadWriteProperty<Any?, String?> =
	property(
		key,
		defaultValueFactory,
		SharedPreferences::getString,
		SharedPreferences.Editor::putString,
		onPropertyChangeListener
	)

fun SharedPreferences?.boolean(
	key: String,
	defaultValue: Boolean = false,
	defaultValueFactory: () -> Boolean = { defaultValue },
	onPropertyChangeListener: ((Boolean) -> Unit)? = null
): ReadWriteProperty<Any?, Boolean> =
	property(
		key,
		defaultValueFactory,
		SharedPreferences::getBoolean,
		SharedPreferences.Editor::putBoolean,
		onPropertyChangeListener
	)

/**
 * Reading a key stored under another type would make the preferences getter throw, so each key
 * keeps one type.
 */
fun SharedPreferences?.int(
	key: String,
	defaultValue: Int = 0,
	defaultValueFactory: () -> Int = { defaultValue },
	onPropertyChangeListener: ((Int) -> Unit)? = null
): ReadWriteProperty<Any?, Int> =
	property(
		key,
		defaultValueFactory,
		SharedPreferences::getInt,
		SharedPreferences.Editor::putInt,
		onPropertyChangeListener
	)

fun SharedPreferences?.long(
	key: String,
	defaultValue: Long = 0,
	defaultValueFactory: () -> Long = { defaultValue },
	onPropertyChangeListener: ((Long) -> Unit)? = null
): ReadWriteProperty<Any?, Long> =
	property(
		key,
		defaultValueFactory,
		SharedPreferences::getLong,
		SharedPreferences.Editor::putLong,
		onPropertyChangeListener
	)

/**
 * The set handed back by getStringSet belongs to the preferences, so it should not be mutated in
 * place.
 */
fun SharedPreferences?.strings(
	key: String,
	defaultValue: Set<String>? = null,
	defaultValueFactory: () -> Set<String>? = { defaultValue },
	onPropertyChangeListener: ((Set<String>?) -> Unit)? = null
): ReadWriteProperty<Any?, Set<String>?> =
	property(
		key,
		defaultValueFactory,
		SharedPreferences::getStringSet,
		SharedPreferences.Editor::putStringSet,
		onPropertyChangeListener
	)
