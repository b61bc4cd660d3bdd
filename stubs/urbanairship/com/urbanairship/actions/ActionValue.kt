// Stand-in for the push SDK's ActionValue: a small working replacement, written from the app's
// calls. The value of one action in a push message's action map.
package com.urbanairship.actions

class ActionValue internal constructor(private val value: Any?) {

    /** The value when it is a string, else null. */
    fun getString(): String? = value as? String
}
