/*
 * Lists hubs by their URL path tag; a hub with a filter is matched by testing the whole URL
 * instead, so HOME matches only a URL whose path has exactly one segment.
 */
package de.pridaren.werkself.mobile.android.push

import android.net.Uri

/**
 * Enum of all supported Hubs.
 */
enum class Hub(val tag: String, val filter: ((String) -> Boolean)? = null) {
    HOME("home", { val segments = Uri.parse(it).pathSegments; segments != null && segments.size == 1 }),
    NEWS("news"),
    MATCH("match"),
    INBOX("inbox"),
    PROFILE("profile"),
    PLAYER("player"),
    MORE("more", { val segments = Uri.parse(it).pathSegments; segments.size == 2 && segments.getOrNull(1) == "page" }),
    ;
}
