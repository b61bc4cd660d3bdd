/*
 * Three login mode values, compared as plain strings.
 */
package de.pridaren.werkself.mobile.android.appframe

object Login {
    const val DISABLED = "disabled"
    const val MANDATORY = "mandatory"
    const val OPTIONAL = "optional"
}
