/*
 * Lets Coil load images from in-memory base64 strings. fetch wraps the string's UTF-8 bytes in a
 * Base64InputStream, which decodes lazily as Coil reads. It returns a buffered okio source tagged
 * with the data's MIME type and a memory data source. key hands Coil the optional cache key.
 */
package de.pridaren.werkself.mobile.android.passbook

import android.util.Base64
import android.util.Base64InputStream

import coil.bitmap.BitmapPool
import coil.decode.DataSource
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.size.Size

import kotlin.text.Charsets

import okio.buffer
import okio.source

class TypedByteArrayCoilFetcher : Fetcher<Base64EncodedData> {
    override suspend fun fetch(
        pool: BitmapPool,
        data: Base64EncodedData,
        size: Size,
        options: Options
    ): FetchResult {
        val byteArrayInputStream =
            data.base64encodedData.toByteArray(Charsets.UTF_8).inputStream()
        val decodedStream = Base64InputStream(byteArrayInputStream, Base64.DEFAULT)
        return SourceResult(
            source = decodedStream.source().buffer(),
            mimeType = data.mimeType,
            dataSource = DataSource.MEMORY,
        )
    }

    override fun key(data: Base64EncodedData): String? =
        data.key
}
