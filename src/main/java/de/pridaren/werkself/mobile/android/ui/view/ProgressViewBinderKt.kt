package de.pridaren.werkself.mobile.android.ui.view

import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.databinding.IncludeProgressBinding

/**
 * The receiver must contain a view with id progressContainer; a null background color leaves the
 * layout's own background unchanged.
 */
fun View.bindIncludeProgressBinding(@DrawableRes drawable: Int, @ColorRes @Suppress("DEPRECATION") backgroundColor: Int? = null): IncludeProgressBinding =
    IncludeProgressBinding.bind(findViewById(R.id.progressContainer)).also { binding ->
        binding.progressIndicator.indeterminateDrawable = ContextCompat.getDrawable(context, drawable)
        backgroundColor?.let {
            binding.progressContainer.setBackgroundColor(ContextCompat.getColor(context, it))
        }
    }
