package de.pridaren.werkself.mobile.android.widget

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Shares the downloaded logos below the cache's "media" folder, e.g. with the launcher showing a
 * widget or with the system showing a notification. Their URIs are handed over without a grant, so
 * this provider is exported and read-only (a FileProvider refuses to be exported); the URIs are
 * built as FileProvider builds them from the provider's paths.
 */
class MediaFileProvider : ContentProvider() {

    /**
     * Nothing to set up, since each call resolves the folder itself.
     */
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val folder = File(context!!.cacheDir, FOLDER)
        // Only mode "r" on a path of exactly "media/<name>" that names a plain file directly in
        // the folder is opened; anything else fails with FileNotFoundException.
        val file = uri.pathSegments.takeIf { mode == "r" && it.size == 2 && it[0] == FOLDER }
            ?.let { File(folder, it[1]) }
            ?.takeIf { it.parentFile == folder && it.isFile }
            ?: throw FileNotFoundException(uri.path)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The type is guessed from the file name's extension, so a name without a known extension
     * gives null.
     */
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)

    /**
     * Read-only: queries and inserts give null, and updates and deletes change no rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * FileProvider.getUriForFile looks up the paths declared for this authority.
         */
        private const val AUTHORITY = "de.pridaren.newone.fileprovider.media"
        private const val FOLDER = "media"

        /**
         * openFile accepts these URIs only if the provider's paths name the cache's media folder
         * "media".
         */
        fun getUriForFile(context: Context, file: File): Uri = FileProvider.getUriForFile(context, AUTHORITY, file)
    }
}
