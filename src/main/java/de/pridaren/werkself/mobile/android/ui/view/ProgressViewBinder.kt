/*
 * Binds the included progress layout inside a container and toggles between a spinner and a
 * WebView. The binder starts in the progress state. showContent reveals the page. overlayProgress
 * fades the spinner in over the page while the page stays visible.
 */
package de.pridaren.werkself.mobile.android.ui.view

import android.view.View
import android.webkit.WebView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.transition.Fade
import androidx.transition.TransitionManager

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.databinding.IncludeProgressBinding

/**
 * Requires a view with id progressContainer in this hierarchy. The background is changed only when
 * a colour resource is passed.
 */
fun View.bindIncludeProgressBinding(@DrawableRes drawable: Int, @ColorRes @Suppress("DEPRECATION") backgroundColor: Int? = null): IncludeProgressBinding =
    IncludeProgressBinding.bind(findViewById(R.id.progressContainer)).also { binding ->
        binding.progressIndicator.indeterminateDrawable = ContextCompat.getDrawable(context, drawable)
        backgroundColor?.let {
            binding.progressContainer.setBackgroundColor(ContextCompat.getColor(context, it))
        }
    }

class ProgressViewBinder(container: View, private val webView: WebView, @DrawableRes drawable: Int = R.drawable.loading_spinner_black, @ColorRes background: Int? = null) {

    /**
     * Must be declared before the init block, because showProgress reads it.
     */
    private val progressBinding = container.bindIncludeProgressBinding(drawable = drawable, backgroundColor = background)

    init {
        showProgress()
    }

    fun showContent() {
        webView.visibility = View.VISIBLE
        progressBinding.progressContainer.visibility = View.GONE
    }

    fun showProgress() {
        // INVISIBLE rather than GONE keeps the WebView laid out at full size while hidden.
        webView.visibility = View.INVISIBLE
        progressBinding.progressContainer.visibility = View.VISIBLE
    }

    /**
     * The spinner appears 250 ms after the call and fades in over 1000 ms, and only the progress
     * container is animated.
     */
    fun overlayProgress() {
        webView.visibility = View.VISIBLE
        TransitionManager.beginDelayedTransition(progressBinding.root, Fade().also {
            it.startDelay = 250
            it.duration = 1000
            it.mode = Fade.IN
            it.addTarget(progressBinding.progressContainer)
        })
        progressBinding.progressContainer.visibility = View.VISIBLE
    }
}
