package de.pridaren.werkself.mobile.android.ui.view

import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable span that hands the click to [onClick].
 */
class CustomClickableSpan(private val onClick: (View, CustomClickableSpan) -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) {
        // Passing this lets one handler tell apart several spans that share it.
        onClick(widget, this)
    }
}
