/*
 * Wraps a plain function as a LiveData Observer; equality and hash follow the wrapped function, so
 * two wrappers of one function are interchangeable.
 */
package de.pridaren.werkself.mobile.android.ui

import androidx.lifecycle.Observer

class MainFragmentObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is MainFragmentObserver && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
