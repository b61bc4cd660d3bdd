package de.pridaren.werkself.mobile.android.appframe

import android.net.Uri
import androidx.core.content.FileProvider

/** A file provider that returns content types starting with "image" for use with image picking intents. */
class PictureFileProvider : FileProvider() {

    override fun getType(uri: Uri) = super.getType(uri)?.takeIf { it.startsWith("image") } ?: "image/*"
}
