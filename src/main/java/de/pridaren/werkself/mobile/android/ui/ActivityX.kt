package de.pridaren.werkself.mobile.android.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowCompat

/**
 * The default view is the window's content view.
 */
fun Activity.hideSystemUI(view: View = this.findViewById(android.R.id.content)) {
    // On API 30+ the window draws edge to edge and only the keyboard is hidden. Older versions use
    // sticky immersive flags with a stable, fullscreen layout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The controller is null for a view not attached to a window, and then nothing is hidden.
        view.windowInsetsController?.hide(WindowInsets.Type.ime())
    } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
    }
}

/**
 * Explicit intent with no extras or flags.
 */
fun Activity.startActivity(target: Class<out Activity>) {
    val intent = Intent(this, target)
    startActivity(intent)
}
