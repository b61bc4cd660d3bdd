// Stand-in for the push SDK's TagEditor: a small working replacement, written from the app's
// calls. Edits are collected in order and applied together by apply().
package com.urbanairship.channel

class TagEditor internal constructor(private val onApply: (List<Pair<Boolean, Set<String>>>) -> Unit) {

    /** Each edit: true adds the tags, false removes them. */
    private val edits = mutableListOf<Pair<Boolean, Set<String>>>()

    fun addTag(tag: String) = addTags(setOf(tag))

    fun addTags(tags: Set<String>): TagEditor {
        edits += true to tags.toSet()
        return this
    }

    fun removeTag(tag: String) = removeTags(setOf(tag))

    fun removeTags(tags: Set<String>): TagEditor {
        edits += false to tags.toSet()
        return this
    }

    fun apply() = onApply(edits.toList())
}
