/*
 * Extension helpers for building widget RemoteViews. The text setters call the views' setText by
 * name. The builder asks a caller-supplied factory for one layout per widget size found in the
 * options bundle.
 */
package de.pridaren.werkself.mobile.android.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews

fun RemoteViews.setText(id: Int, text: CharSequence) {
    setCharSequence(id, "setText", text)
}

/**
 * On Android 12 and later the resource id itself is stored and resolved when the views are
 * applied; earlier versions resolve it now with the given context.
 */
fun RemoteViews.setText(id: Int, text: Int, context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setCharSequence(id, "setText", text)
    } else {
        setText(id, context.getText(text))
    }
}

private fun Bundle.getDimension(key: String) = getInt(key).toFloat()

private fun Bundle.getSize(keyW: String, keyH: String) =
    SizeF(getDimension(keyW), getDimension(keyH))

/**
 * When the size list is present (Android 12+), createBySize runs once per size in list order, and
 * equal sizes collapse into one map entry. Otherwise two layouts are built: portrait uses max
 * width with min height, and landscape uses min width with max height. A missing key reads as 0.
 */
suspend fun Bundle.createRemoteViews(createBySize: suspend (SizeF) -> RemoteViews): RemoteViews {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val mappings = getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        if (mappings != null) {
            return RemoteViews(
                mappings
                    .associateWith { size ->
                        createBySize(size)
                    }
            )
        }
    }

    val portrait = createBySize(this.getSize(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
    val landscape = createBySize(this.getSize(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
    return RemoteViews(portrait, landscape)
}
