package de.pridaren.werkself.mobile.android.appframe

import android.util.Log

/**
 * Stages the app can be currently running in.
 *
 * @param key The stage name.
 * @param isPreProduction Whether this stage is _not_ the live stage (`true` if not set explicitly).
 * @param short A short name, by default the first letter of [key].
 */
enum class Stage(val key: String, val isPreProduction: Boolean = true, val short: String = key.first().toString()) {
    DEV("dev"),
    TEST("test"),
    LIVE("live", isPreProduction = false),
    ;

    companion object {

        /** Logs [msg] at debug level, but only if the current stage is a pre-production stage. */
        fun debugIfPreProduction(tag: String, msg: String) {
            // LIVE has isPreProduction false, so these messages are dropped there.
            if (CURRENT.isPreProduction) Log.d(tag, msg)
        }

        /** The stage the app is currently running in, falling back to [LIVE]. */
        val CURRENT: Stage by lazy { values().firstOrNull { it.key == "live" } ?: LIVE }
    }
}
