/*
 * Downloads logo images once into a "media" folder under the app cache and returns content URIs
 * for them. LogoFetcher picks the URL and fetchImage downloads it on the IO dispatcher.
 * createNewFileAndParent treats an existing file as already cached, so that file is reused without
 * a network call.
 */
package de.pridaren.werkself.mobile.android.api.repository

import android.content.Context
import android.net.Uri
import de.pridaren.werkself.mobile.android.api.model.Settings
import de.pridaren.werkself.mobile.android.api.remote.model.RemoteLogo
import de.pridaren.werkself.mobile.android.widget.MediaFileProvider
import java.io.File
import java.net.URL
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class MediaRepository(context: Context, coroutineContext: CoroutineContext = Dispatchers.Default) : CoroutineScope {

    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = coroutineContext.plus(job)

    /**
     * Inside initializers `context` means the constructor parameter, so this line uses the
     * caller's context and not the application-context field below.
     */
    private val folder = File(context.cacheDir, "media")
    private val context = context.applicationContext

    @Suppress("MemberVisibilityCanBePrivate")
    inner class LogoFetcher(
        private val settings: Settings
    ) {

        suspend fun fetchLogo(logo: RemoteLogo): Uri? {
            val uri = if (logo.name != null && settings.primaryImageURI != null) {
                // only PNG logos are built from the primary image URI; the extension keeps its original case
                val extension = logo.extension
                    ?.takeIf { it.lowercase(Locale.ROOT).endsWith("png") }
                    ?.let { if (it.startsWith(".")) it else ".$it" }

                extension?.let {
                    "${settings.primaryImageURI}${logo.name}_${logo.id}_M$it"
                }
            } else {
                null
            } ?: logo.sizeExtraSmallPrimarySource

            // When both candidates are null, nothing is requested and null is returned.
            return uri?.let { fetchImage(it) }
        }

        private suspend fun fetchImage(rawUrl: String): Uri? = withContext(Dispatchers.IO) {
            val url = URL(rawUrl)
            // Only the last path segment names the file, so URLs that differ only in host, folder
            // or query share one cached file.
            val fileName = File(url.path).name

            createNewFileAndParent(folder, fileName).also { (file, isNew) ->
                if (isNew) {
                    try {
                        file.outputStream().use { outputStream ->
                            url.openStream().use { inputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                    } catch (t: Throwable) {
                        // A failed download removes the partial file so the next call sees it as
                        // new and retries; the error is not rethrown and no URI is returned.
                        file.delete()
                    }
                }
            }.let { (file, _) ->
                file.takeIf { it.exists() }?.let { MediaFileProvider.getUriForFile(context, it) }
            }
        }

        private fun createNewFileAndParent(parent: File, fileName: String): Pair<File, Boolean> {
            val file = File(parent, fileName)

            if (!parent.isDirectory) {
                parent.mkdirs()
            }

            // createNewFile is true only when this call created the file. False means the file
            // already exists, and fetchImage then skips the download.
            return file to file.createNewFile()
        }
    }
}
