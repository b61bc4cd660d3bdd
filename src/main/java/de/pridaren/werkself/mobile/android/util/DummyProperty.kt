package de.pridaren.werkself.mobile.android.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property held in memory only, starting from the value of [defaultValueFactory].
 */
class DummyProperty<T>(defaultValueFactory: () -> T) : ReadWriteProperty<Any?, T> {

    /**
     * The factory runs once, when the delegate is created, not on the first read.
     */
    private var value: T = defaultValueFactory()

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
