// Stand-in for the push SDK's InAppMessageDisplayContent and HTML content: a small working
// replacement, written from the app's calls. Only the HTML kind exists here.
package com.urbanairship.iam.content

sealed class InAppMessageDisplayContent {
    data class HTMLContent(val html: HTML) : InAppMessageDisplayContent()
}

/** An HTML message at [url]; a size of 0 lets the display decide. */
data class HTML(
    val url: String,
    val width: Long = 0,
    val height: Long = 0,
    val aspectLock: Boolean = false,
)
