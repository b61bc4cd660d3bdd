// Stand-in for the push SDK's AttributeEditor: a small working replacement, written from the app's
// calls. Changes are collected (the last one per name wins) and applied together by apply().
package com.urbanairship.channel

class AttributeEditor internal constructor(private val onApply: (Map<String, String?>) -> Unit) {

    /** Name to new value; null removes the attribute. */
    private val changes = linkedMapOf<String, String?>()

    fun setAttribute(name: String, value: String): AttributeEditor {
        changes[name] = value
        return this
    }

    fun removeAttribute(name: String): AttributeEditor {
        changes[name] = null
        return this
    }

    fun apply() = onApply(changes.toMap())
}
