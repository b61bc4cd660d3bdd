package de.pridaren.werkself.mobile.android.util

import android.content.SharedPreferences

/**
 * Constructs a [SharedPreferenceLiveData] storing boolean values.
 */
fun SharedPreferences.booleanLiveData(
    key: String,
    defaultValue: Boolean = false,
    commit: Boolean = true,
) = SharedPreferenceLiveData<Boolean>(
    this,
    key,
    defaultValue,
    { sharedPrefs, key, default -> sharedPrefs.getBoolean(key, default) },
    { editor, key, value -> editor.putBoolean(key, value) },
    commit,
)

/**
 * Constructs a [SharedPreferenceLiveData] storing int values.
 */
fun SharedPreferences.intLiveData(
    key: String,
    defaultValue: Int = 0,
    commit: Boolean = true,
) = SharedPreferenceLiveData<Int>(
    this,
    key,
    defaultValue,
    { sharedPrefs, key, default -> sharedPrefs.getInt(key, default) },
    { editor, key, value -> editor.putInt(key, value) },
    commit,
)

/**
 * Constructs a [SharedPreferenceLiveData] storing string values.
 */
fun SharedPreferences.stringLiveData(
    key: String,
    defaultValue: String? = null,
    commit: Boolean = true,
) = SharedPreferenceLiveData<String?>(
    this,
    key,
    defaultValue,
    { sharedPrefs, key, default -> sharedPrefs.getString(key, default) },
    { editor, key, value -> editor.putString(key, value) },
    commit,
)
