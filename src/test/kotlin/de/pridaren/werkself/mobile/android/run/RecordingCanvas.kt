package de.pridaren.werkself.mobile.android.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.Collections
import java.util.WeakHashMap

/**
 * Robolectric's native canvas with a record of the text drawn into each bitmap, so the launcher and
 * the tests can read the texts that the live notification's views show as pictures.
 */
@Implements(value = Canvas::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class RecordingCanvas : ShadowNativeCanvas() {
    @RealObject
    private lateinit var canvas: Canvas

    @Implementation
    fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        // A canvas without a bitmap records nothing. A later draw into the same bitmap replaces
        // its earlier text, so only the last text survives.
        ReflectionHelpers.getField<Bitmap?>(canvas, "mBitmap")?.let { texts[it] = text }
        // @Direct runs Canvas's own drawText, bypassing this shadow; calling canvas.drawText here
        // would come back into this method again.
        reflector(CanvasReflector::class.java, canvas).drawText(text, x, y, paint)
    }

    @ForType(Canvas::class)
    interface CanvasReflector {
        @Direct
        fun drawText(text: String, x: Float, y: Float, paint: Paint)
    }

    /**
     * Weak keys let bitmaps that are no longer referenced drop out of the map, so it does not keep
     * every drawn bitmap alive.
     */
    companion object {
        /** The text last drawn into each bitmap. */
        val texts: MutableMap<Bitmap, String> = Collections.synchronizedMap(WeakHashMap())

        /** The texts a view shows, in order: those of its text views and those drawn into its pictures. */
        fun shownTexts(view: View): List<String> = when (view) {
            is ViewGroup -> (0 until view.childCount).map(view::getChildAt).filter { it.visibility == View.VISIBLE }.flatMap(::shownTexts)
            is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            is ImageView -> listOfNotNull((view.drawable as? BitmapDrawable)?.bitmap?.let { texts[it] })
            else -> emptyList()
        }
    }
}
