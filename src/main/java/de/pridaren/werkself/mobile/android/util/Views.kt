/*
 * View extensions for getting an inflater and converting dp to pixels at the system display
 * density.
 */
package de.pridaren.werkself.mobile.android.util

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View

val View.layoutInflater: LayoutInflater
  get() = LayoutInflater.from(context)

/**
 * Adding 0.5f before truncating rounds to the nearest pixel; 10 at density 2.625 gives 26.25 + 0.5
 * = 26.75, which truncates to 26.
 */
inline val Int.dp: Int
  get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

inline val Float.dp: Int
  get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
