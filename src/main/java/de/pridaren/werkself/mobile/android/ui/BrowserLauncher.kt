/*
 * Opens a URI in a Custom Tab with a black toolbar, and if that throws any exception, by default
 * it falls back to a plain ACTION_VIEW intent. That external launch shows a short error toast if
 * it throws in turn. Callers can replace either fallback, and the fallback receives the exception.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import de.pridaren.werkself.mobile.android.R

fun Context.launchInInternalBrowserIfPossible(
  uri: Uri,
  fallbackAction: (Exception) -> Unit = Fallback@{
    launchExternally(uri)
  },
) {
  try {
    val builder = CustomTabsIntent.Builder()
    builder.setToolbarColor(Color.BLACK)
    val intent = builder.build()
    intent.launchUrl(this, uri)
  } catch (e: Exception) {
    fallbackAction(e)
  }
}

fun Context.launchExternally(
  uri: Uri,
  fallbackAction: (Exception) -> Unit = {
    Toast.makeText(this, R.string.error_external_content, Toast.LENGTH_SHORT).show()
  },
) {
  try {
    ContextCompat.startActivity(this, Intent(Intent.ACTION_VIEW, uri), null)
  } catch (e: Exception) {
    fallbackAction(e)
  }
}
