package de.pridaren.werkself.mobile.android.util

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import org.json.JSONObject

/**
 * Returns a read-only property that retrieves a non-nullable String value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the String value.
 * @return ReadOnlyProperty<Any?, String>: a read-only property delegate.
 */
val JSONObject.string get() = object : ReadOnlyProperty<Any?, String> {
    // The JSON key is the delegated property's name, so renaming the property changes the key
    // read.
    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        // Throws a JSONException when the key is missing.
        return getString(property.name)
    }
}

/**
 * Returns a read-only property that retrieves a nullable String value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the String value.
 * @return ReadOnlyProperty<Any?, String?>: a read-only property delegate.
 */
val JSONObject.nullableString get() = object : ReadOnlyProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // A missing key and an explicit JSON null both give null here, unlike the non-null
        // accessor.
        return if (isNull(property.name)) null else optString(property.name)
    }
}

/**
 * Returns a read-only property that retrieves a non-null Int value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the Int value.
 * @return ReadOnlyProperty<Any?, Int>: a read-only property delegate.
 */
val JSONObject.int get() = object : ReadOnlyProperty<Any?, Int> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Int {
        // Throws when the key is missing or the value cannot be converted to an Int.
        return getInt(property.name)
    }
}

/**
 * Returns a read-only property that retrieves a non-null Long value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the Long value.
 * @return ReadOnlyProperty<Any?, Long>: a read-only property delegate.
 */
val JSONObject.long get() = object : ReadOnlyProperty<Any?, Long> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
        // Throws when the key is missing or the value cannot be converted to a Long.
        return getLong(property.name)
    }
}

/**
 * Returns a read-only property that retrieves a nullable Int value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the Int value.
 * @return ReadOnlyProperty<Any?, Int?>: a read-only property delegate.
 */
val JSONObject.nullableInt get() = object : ReadOnlyProperty<Any?, Int?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Int? {
        // A present value that is not numeric gives 0 rather than null.
        return if (isNull(property.name)) null else optInt(property.name)
    }
}

/**
 * Returns a read-only property that retrieves a nullable Long value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the Long value.
 * @return ReadOnlyProperty<Any?, Long?>: a read-only property delegate.
 */
val JSONObject.nullableLong get() = object : ReadOnlyProperty<Any?, Long?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long? {
        // A present value that is not numeric gives 0 rather than null.
        return if (isNull(property.name)) null else optLong(property.name)
    }
}

/**
 * Returns a read-only property that retrieves a non-null Boolean value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the Boolean value.
 * @return ReadOnlyProperty<Any?, Boolean>: a read-only property delegate.
 */
val JSONObject.boolean get() = object : ReadOnlyProperty<Any?, Boolean> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
        // Throws when the key is missing or the value is not a boolean or "true"/"false".
        return getBoolean(property.name)
    }
}

/**
 * Returns a read-only property that retrieves a nullable Boolean value from a JSONObject.
 *
 * @receiver JSONObject: the JSONObject from which to retrieve the Boolean value.
 * @return ReadOnlyProperty<Any?, Boolean?>: a read-only property delegate.
 */
val JSONObject.nullableBoolean get() = object : ReadOnlyProperty<Any?, Boolean?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? {
        // A present value that is not a boolean gives false rather than null.
        return if (isNull(property.name)) null else optBoolean(property.name)
    }
}
