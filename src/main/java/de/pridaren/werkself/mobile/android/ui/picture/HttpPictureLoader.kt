/*
 * Downloads a picture over http or https into the temporary picture directory. The nested factory
 * parses the url with ktor's `Url` and only creates a loader when the protocol name starts with
 * `http`, which covers both http and https. On the IO dispatcher, `load` sends the request and
 * checks the status. It then streams the body into a file named from the url. Failures give null.
 */
package de.pridaren.werkself.mobile.android.ui.picture

import android.content.Context
import android.webkit.URLUtil
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.Url
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This loads pictures from remotely hosted files using http or https.
 */
class HttpPictureLoader private constructor(val context: Context, val url: Url) : PictureLoader {

    override suspend fun load(): File? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                // A new client is created for each load and closed after it.
                val httpClient = HttpClient(Android)
                val request = HttpRequestBuilder()
                request.url(url)
                val response = HttpStatement(request, httpClient).execute()
                try {
                    // An error status answers no picture.
                    if (!response.status.isSuccess()) return@withContext null
                    val targetFileName = URLUtil.guessFileName(url.toString(), null, "image/*")
                    val targetDirectory = TemporaryPictureDirectory(context)
                    val targetFile = File(targetDirectory, targetFileName)
                    targetFile.outputStream().use { outputStream ->
                        response.bodyAsChannel().copyTo(outputStream)
                        outputStream.flush()
                    }
                    targetFile
                } catch (_: Exception) {
                    null
                } finally {
                    // Runs after the success return, the early null return for an error status and
                    // any exception in the inner block.
                    httpClient.close()
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    class PictureLoaderFactory(context: Context) :
        de.pridaren.werkself.mobile.android.ui.picture.PictureLoaderFactory {

        /**
         * Keeps the application context rather than the one passed in, since loaders created here
         * may outlive the caller.
         */
        val context: Context = context.applicationContext

        override fun createLoader(url: String): HttpPictureLoader? {
            return Url(url).takeIf { parsedUrl -> parsedUrl.protocol.name.startsWith("http") }
                ?.let { parsedUrl -> HttpPictureLoader(context, parsedUrl) }
        }
    }
}
