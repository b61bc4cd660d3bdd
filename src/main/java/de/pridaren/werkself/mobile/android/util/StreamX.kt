/*
 * Copies an input stream to its end into this output stream in 16 KB chunks, then flushes; neither
 * stream is closed.
 */
package de.pridaren.werkself.mobile.android.util

import java.io.InputStream
import java.io.OutputStream

fun OutputStream.pump(input: InputStream) {
	val buffer = ByteArray(16384)
	while (true) {
		val bytesRead = input.read(buffer, 0, buffer.size)
		if (bytesRead == -1) break
		// Writes only the bytes read, since a chunk may be partial.
		write(buffer, 0, bytesRead)
	}
	flush()
}
