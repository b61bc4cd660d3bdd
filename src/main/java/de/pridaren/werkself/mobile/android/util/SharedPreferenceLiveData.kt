package de.pridaren.werkself.mobile.android.util

import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.MutableLiveData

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

/**
 * A LiveData implementation that listens to changes in a SharedPreferences instance.
 *
 * @property sharedPreferences SharedPreferences instance to observe.
 * @property key Key used to retrieve the value from the SharedPreferences.
 * @property defaultValue Default value to be returned if the key is not present in the SharedPreferences.
 * @property get Function that retrieves the value from the SharedPreferences using the provided key and default value.
 * @property set Function that saves the provided value to the SharedPreferences using the provided key.
 * @property commit Boolean to determine whether the value is saved to the SharedPreferences immediately (true) or asynchronously (false).
 */
class SharedPreferenceLiveData<T>(
    private val sharedPreferences: SharedPreferences,
    private val key: String,
    private val defaultValue: T,
    private val get: (SharedPreferences, String, T) -> T,
    private val set: (SharedPreferences.Editor, String, T) -> Unit,
    private val commit: Boolean = true
) : MutableLiveData<T>(get(sharedPreferences, key, defaultValue)) {

    /**
     * Preferences holds only a weak reference to the listener, so it is kept in a field.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener {
            shared, changedKey ->
        if (changedKey == key) {
            // EncryptedSharedPreferences calls its listeners on the thread that wrote, while
            // setValue is allowed on the main thread only.
            if (Looper.myLooper() == Looper.getMainLooper()) setValue(getSharedPreferenceValue())
            else postValue(getSharedPreferenceValue())
        }
    }

    /**
     * Function to retrieve the current value of the SharedPreference using the provided key and default value.
     *
     * @return The current value of the SharedPreference.
     */
    private fun getSharedPreferenceValue(): T {
        return get(sharedPreferences, key, defaultValue)
    }

    /**
     * Called when this LiveData becomes active. This triggers a synchronization between the
     * LiveData and the SharedPreferences if necessary, and registers a listener for changes in the
     * SharedPreferences.
     */
    override fun onActive() {
        // Changes made while inactive went unobserved, so the stored value is read again on
        // activation.
        if (syncNeeded(value)) {
            setValue(getSharedPreferenceValue())
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Called when this LiveData becomes inactive. This unregisters the listener for changes in the
     * SharedPreferences.
     */
    override fun onInactive() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Sets the value of this LiveData and saves it to the SharedPreferences. This synchronizes
     * the value between the LiveData and the SharedPreferences.
     *
     * @param value the new value to be set.
     */
    override fun setValue(value: T) {
        // The value is set before the sync check so observers see it at once.
        super.setValue(value)
        // This check prevents a listener echo from writing the value back. The listener's
        // assignment already matches the stored value, so nothing is written.
        if (syncNeeded(value)) {
            with(sharedPreferences.edit()) {
                set(this, key, value)
                if (commit) {
                    // commit writes synchronously and blocks the calling thread, while apply
                    // returns at once.
                    commit()
                } else {
                    apply()
                }
            }
        }
    }

    /**
     * Checks if synchronization is needed between the LiveData and the SharedPreferences.
     *
     * @param value the new value to be set.
     * @return true if synchronization is needed, false otherwise.
     */
    private fun syncNeeded(value: T?): Boolean {
        // Equality uses equals, so types without value equality always count as changed.
        return getSharedPreferenceValue() != value
    }
}
