package de.pridaren.werkself.mobile.android.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty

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
