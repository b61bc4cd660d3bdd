package de.pridaren.werkself.mobile.android.widget

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares the downloaded logos below the cache's "media" folder, e.g. with the launcher showing a
 * widget or with the system showing a notification.
 */
class MediaFileProvider : FileProvider() {

    companion object {
        private const val AUTHORITY = "de.pridaren.newone.fileprovider.media"

        fun getUriForFile(context: Context, file: File): Uri = getUriForFile(context, AUTHORITY, file)
    }
}
