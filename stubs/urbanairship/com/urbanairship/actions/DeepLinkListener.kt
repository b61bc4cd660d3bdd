// Stand-in for the push SDK's DeepLinkListener: a small working replacement, written from the
// app's calls.
package com.urbanairship.actions

fun interface DeepLinkListener {
    /** True when the app handled the deep link. */
    fun onDeepLink(deepLink: String): Boolean
}
