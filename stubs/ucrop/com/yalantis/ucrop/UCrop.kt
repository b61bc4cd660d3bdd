// Stand-in for the image-cropping library uCrop (com.yalantis.ucrop): a small working replacement,
// written from the app's calls. The library's AndroidX builds are not served by a registry, and the
// served 2.x build needs the old support library.
package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Builds the intent that opens the crop screen for a source picture and its destination. */
class UCrop private constructor(private val source: Uri, private val destination: Uri) {
    private var aspectX = 0f
    private var aspectY = 0f
    private var maxWidth = 0
    private var maxHeight = 0

    fun withAspectRatio(x: Float, y: Float) = apply { aspectX = x; aspectY = y }

    fun withMaxResultSize(width: Int, height: Int) = apply { maxWidth = width; maxHeight = height }

    /**
     * The options are dropped here, where uCrop itself copies their bundle into the intent's
     * extras.
     */
    fun withOptions(options: Options) = this

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java)
        .putExtra(EXTRA_INPUT_URI, source)
        .putExtra(EXTRA_OUTPUT_URI, destination)
        .putExtra(EXTRA_ASPECT_RATIO_X, aspectX)
        .putExtra(EXTRA_ASPECT_RATIO_Y, aspectY)
        .putExtra(EXTRA_MAX_SIZE_X, maxWidth)
        .putExtra(EXTRA_MAX_SIZE_Y, maxHeight)

    /** Looks of the crop screen; the stand-in's screen has one look, so they are taken and kept. */
    class Options {
        fun setAllowedGestures(tabScale: Int, tabRotate: Int, tabAspectRatio: Int) = Unit
        fun setHideBottomControls(hide: Boolean) = Unit
        fun setStatusBarColor(color: Int) = Unit
    }

    companion object {
        const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        const val EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
        const val EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"
        const val EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX"
        const val EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY"

        fun of(source: Uri, destination: Uri) = UCrop(source, destination)
    }
}
