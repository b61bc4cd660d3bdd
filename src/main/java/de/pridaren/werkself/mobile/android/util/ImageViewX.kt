/*
 * Loads a drawable resource into this ImageView through Coil's shared image loader, passing it
 * through ForcedCrossfadeTransition into an inline TransitionTarget bound to the view.
 */
package de.pridaren.werkself.mobile.android.util

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.Coil
import coil.request.ImageRequest
import coil.transition.TransitionTarget
import de.pridaren.werkself.mobile.android.ui.view.ForcedCrossfadeTransition

fun ImageView.crossfade(@DrawableRes drawableRes: Int) {
    val request = ImageRequest.Builder(context)
        .data(drawableRes)
        .transition(ForcedCrossfadeTransition())
        .target(
            object : TransitionTarget {
                override fun onError(error: Drawable?) {
                    super.onError(error)
                }

                override fun onStart(placeholder: Drawable?) {
                    super.onStart(placeholder)
                }

                // Read from the view on each access, so the target always reports what the view
                // currently shows.
                override val drawable: Drawable?
                    get() = this@crossfade.drawable
                override val view: ImageView
                    get() = this@crossfade

                // Shows the loaded drawable, and starts it only if it is Animatable.
                override fun onSuccess(result: Drawable) {
                    setImageDrawable(result)
                    (result as? Animatable)?.start()
                }

            }
        )
        .build()
    // Enqueue returns at once, and the image appears when the request completes.
    Coil.imageLoader(context).enqueue(request)
}
