/*
 * Logs a message tagged with the receiver's simple class name, adding any exception's stack trace.
 */
package de.pridaren.werkself.mobile.android.util

import android.util.Log

/**
 * Level defaults to DEBUG, or WARN when an exception is passed.
 */
fun Any.log(msg: String, exception: Exception? = null, level: Int = if (exception == null) Log.DEBUG else Log.WARN) {
    val fullMsg = if(exception == null) msg else "${msg}\n${Log.getStackTraceString(exception)}"
    Log.println(level, this::class.java.simpleName, fullMsg)
}
