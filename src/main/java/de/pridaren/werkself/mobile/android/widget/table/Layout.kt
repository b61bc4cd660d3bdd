/*
 * Pairs each widget size class with its widget layout and its plain and highlighted row layouts.
 * getLayout chooses the class from a size, and getRowLayout chooses the row variant.
 */
package de.pridaren.werkself.mobile.android.widget.table

import android.util.SizeF
import androidx.annotation.LayoutRes
import androidx.annotation.RequiresApi
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.widget.model.Standing

enum class Layout(@LayoutRes val widget: Int, @LayoutRes val row: Int, @LayoutRes val rowHighlighted: Int) {
    WIDE(
        R.layout.widget_table_wide,
        R.layout.widget_table_row_wide,
        R.layout.widget_table_row_wide_highlighted,
    ),
    NARROW(
        R.layout.widget_table_narrow,
        R.layout.widget_table_row_narrow,
        R.layout.widget_table_row_narrow_highlighted,
    );

    fun getRowLayout(standing: Standing): Int {
        // Rows for the home team use the highlighted variant, and all other teams use the plain
        // row.
        return if (standing.team.isHomeTeam) rowHighlighted else row
    }

    companion object {

        @RequiresApi(31)
        fun getLayout(sizeF: SizeF): Layout {
            // Strictly greater than 300 is wide: a width of 300 gives NARROW and 301 gives WIDE.
            return if (sizeF.width > 300) WIDE else NARROW
        }
    }
}
