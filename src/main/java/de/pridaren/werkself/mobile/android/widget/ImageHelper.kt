/*
 * Draws placeholder logo bitmaps at the widget image size: a filled background rectangle with an
 * abbreviation centred in white text. Sizes, colours, font and text size are read from resources
 * once in the constructor. Each call to createPlaceholderLogo reuses the same paints and text
 * position and only allocates a new bitmap.
 */
package de.pridaren.werkself.mobile.android.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.DisplayMetrics

import androidx.core.content.res.ResourcesCompat

import de.pridaren.werkself.mobile.android.R

class ImageHelper(context: Context) {
    private val displayMetrics: DisplayMetrics =
        context.resources.displayMetrics
    private val width: Int =
        context.resources.getDimensionPixelSize(R.dimen.widget_image_width)
    private val height: Int =
        context.resources.getDimensionPixelSize(R.dimen.widget_image_height)
    private val rect = Rect(0, 0, width, height)
    private val backgroundPaint: Paint
    private val foregroundPaint: Paint

    init {
        backgroundPaint = Paint().apply {
            color =
                context.getColor(R.color.widget_placeholder_logo_background_color)
        }
        foregroundPaint = Paint().apply {
            textAlign = Paint.Align.CENTER
            typeface =
                ResourcesCompat.getFont(context, R.font.titling_gothic_fb_narrow)
            textSize =
                context.resources.getDimension(R.dimen.widget_placeholder_logo_text_size)
            color = context.getColor(R.color.white)
        }
    }

    private val textX = width * 0.5f
    /**
     * This must stay after the init block because it reads foregroundPaint's metrics. ascent is
     * negative, so with ascent -20 and descent 5 the offset is -12.5 + 20 = 7.5. The baseline then
     * sits 7.5 px below the middle, and the 25 px text box spans from middle-12.5 to middle+12.5.
     */
    private val textY =
        height * 0.5f + (-0.5f * (-foregroundPaint.ascent() + foregroundPaint.descent()) - foregroundPaint.ascent())

    fun createPlaceholderLogo(abbreviation: String): Bitmap {
        // Passing displayMetrics gives the bitmap the display's density, and the caller receives a
        // fresh bitmap on every call.
        val bitmap =
            Bitmap.createBitmap(displayMetrics, width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawRect(rect, backgroundPaint)
        canvas.drawText(abbreviation, textX, textY, foregroundPaint)
        return bitmap
    }
}
