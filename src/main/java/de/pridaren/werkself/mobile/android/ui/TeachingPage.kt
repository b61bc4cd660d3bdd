/*
 * Holds the resource IDs for one onboarding page, plus an optional animation and an optional
 * function that builds styled subheadline text from a Context.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

class TeachingPage(
    @DrawableRes val backgroundImage: Int,
    @StringRes val headline: Int,
    @StringRes val subHeadline: Int,
    @RawRes val animation: Int? = null,
    val complexSubheadline: ((Context) -> CharSequence)? = null,
)
