/*
 * Fetches one remote endpoint and turns its body into a typed result. Subclasses supply the path
 * and a parse step. invoke joins baseUrl and path, sends the language's tag as Accept-Language,
 * reads the whole body as UTF-8 and hands it to parse, all inside the given context, which
 * defaults to the IO dispatcher.
 */
package de.pridaren.werkself.mobile.android.api.remote

import android.util.Log
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.language.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import java.net.URL
import kotlin.coroutines.CoroutineContext

abstract class Bayer04ApiRequest<T>(private val baseUrl: String,
                                    private val language: Language,
                                    private val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) {
    suspend operator fun invoke(): T = withContext(coroutineContext) {
        // The path is appended as is, so it must begin with a slash, as every subclass path here
        // does.
        URL("$baseUrl$path").run {
            if (Stage.CURRENT.isPreProduction) {
                Log.d(this@Bayer04ApiRequest::class.java.simpleName, "Fetching $this")
            }
            // The stream is read fully and closed before the response is parsed
            openConnection().apply {
                addRequestProperty("Accept-Language", language.locale.toLanguageTag())
            }.getInputStream().use { inputStream -> inputStream.readBytes() }
                    .toString(charset = Charsets.UTF_8)
                    .let { rawResult -> parse(rawResult) }
        }
    }

    protected abstract val path: String

    abstract suspend fun parse(rawResult: String): T
}
