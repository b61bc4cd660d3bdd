@file:JvmName("MediaPlaybackServiceKt")

package de.pridaren.werkself.mobile.android.media

/**
 * Constants helper
 */

// Media browser root ids
private const val MEDIA_ROOT_ID = "media_root_id"
/**
 * This file's constants are private, so MediaPlaybackService repeats the literal.
 */
private const val EMPTY_MEDIA_ROOT_ID = "empty_root_id"
