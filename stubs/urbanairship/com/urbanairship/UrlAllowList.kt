// Stand-in for the push SDK's UrlAllowList: a small working replacement, written from the app's
// calls. The stand-in opens no URLs itself, so an entry is only checked for its form.
package com.urbanairship

class UrlAllowList internal constructor() {

    /** Accepts `*` or a `scheme://host/path` pattern (each part may hold `*`); false otherwise. */
    fun addEntry(pattern: String): Boolean = pattern == "*" || PATTERN.matches(pattern)

    private companion object {
        val PATTERN = Regex("""[a-z*][a-z0-9+.\-*]*://[^/\s]*(/\S*)?""", RegexOption.IGNORE_CASE)
    }
}
