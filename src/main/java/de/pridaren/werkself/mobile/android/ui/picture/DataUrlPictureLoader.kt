/*
 * Turns a `data:image/<type>;base64,<payload>` url into a file in the temporary picture directory.
 * The nested factory matches the whole url against its regex and passes the match result to a new
 * loader. The loader builds the mime type from group 1 and, on the IO dispatcher, decodes group 2
 * as base64. It writes the file under the given name or a random UUID. Any exception during
 * decoding or writing yields null.
 */
package de.pridaren.werkself.mobile.android.ui.picture

import android.content.Context
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This loads pictures from local `data:` urls.
 */
class DataUrlPictureLoader private constructor(
    val context: Context,
    val matchResult: MatchResult,
    val fileName: String?
) : PictureLoader {

    /**
     * For example, `data:image/png;base64,...` gives `image/png`.
     */
    val mimeType: String =
        matchResult.groups[1]?.value?.let { imageType -> "image/$imageType" } ?: ""

    override suspend fun load(): File? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val imageBase64 = matchResult.groups[2]?.value ?: return@withContext null
                val bytes = Base64.decode(imageBase64, Base64.DEFAULT)
                val targetDirectory = TemporaryPictureDirectory(context)
                val mimeTypes = MimeTypeMap.getSingleton()
                var targetFileName = fileName ?: UUID.randomUUID().toString()
                // A name such as `photo.jpg` is kept as it is, while `photo` becomes `photo.png`
                // for `image/png`. A name gets `.image` when the mime type has no known extension.
                if (!mimeTypes.hasExtension(File(targetFileName).extension)) {
                    val fileExtension = mimeTypes.getExtensionFromMimeType(mimeType) ?: "image"
                    targetFileName = "$targetFileName.${fileExtension}"
                }
                val targetFile = File(targetDirectory, targetFileName)
                targetFile.outputStream().use { outputStream ->
                    bytes.inputStream().copyTo(outputStream)
                    outputStream.flush()
                }
                targetFile
            } catch (_: Exception) {
                null
            }
        }
    }

    class PictureLoaderFactory(context: Context, val fileName: String? = null) :
        de.pridaren.werkself.mobile.android.ui.picture.PictureLoaderFactory {

        /**
         * Because `matchEntire` is used, the regex must cover the whole url, and group 2 takes
         * everything after the comma.
         */
        val regex = "data:image/(\\w+);base64,(.+)".toRegex()

        /**
         * Keeps the application context rather than the one passed in, since loaders created here
         * may outlive the caller.
         */
        val context: Context = context.applicationContext

        override fun createLoader(url: String): DataUrlPictureLoader? {
            val matchResult = regex.matchEntire(url)
            return if (matchResult != null) DataUrlPictureLoader(context, matchResult, fileName) else null
        }
    }
}
