// Stand-in for the colour-picker library's ColorPreference: a small working replacement, written
// from the app's calls. A dialog preference that offers a few colours and keeps the picked one as
// an int under its key; the row shows the current colour as a swatch.
package com.rarepebble.colorpicker

import android.app.AlertDialog
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder

open class ColorPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    private var defaultColor = Color.GRAY

    private val color: Int
        get() = getPersistedInt(defaultColor)

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        // A default written as "#RRGGBB" or as a colour resource.
        val value = a.peekValue(index)
        return if (value?.string != null) Color.parseColor(value.string.toString()) else a.getColor(index, defaultColor)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        (defaultValue as? Int)?.let { defaultColor = it }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val frame = holder.findViewById(android.R.id.widget_frame) as? ViewGroup ?: return
        val size = (24 * context.resources.displayMetrics.density).toInt()
        frame.removeAllViews()
        frame.addView(View(context).apply { setBackgroundColor(color) }, ViewGroup.LayoutParams(size, size))
        frame.visibility = View.VISIBLE
    }

    /** Offers the colours in a dialog over [targetFragment]; a pick is stored and shown. */
    fun showDialog(targetFragment: Fragment, requestCode: Int) {
        // Lists only the seven fixed colours below and ignores requestCode, whereas the library's
        // dialog is a free colour picker.
        AlertDialog.Builder(targetFragment.requireContext())
            .setTitle(dialogTitle ?: title)
            .setItems(COLORS.map { it.first }.toTypedArray()) { _, which ->
                val picked = COLORS[which].second
                if (callChangeListener(picked)) {
                    persistInt(picked)
                    notifyChanged()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private companion object {
        val COLORS = listOf(
            "Red" to Color.parseColor("#E32219"),
            "Black" to Color.BLACK,
            "Grey" to Color.GRAY,
            "Blue" to Color.parseColor("#1E5AA8"),
            "Green" to Color.parseColor("#2E8B3A"),
            "Orange" to Color.parseColor("#F28C28"),
            "Purple" to Color.parseColor("#7B3FA0"),
        )
    }
}
