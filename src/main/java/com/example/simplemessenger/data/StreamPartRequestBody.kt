/*
 * Streams the content at a Uri into an OkHttp request body, reading it through the ContentResolver
 * in chunks and checking the abort callback before each one.
 */
package com.example.simplemessenger.data

import android.content.ContentResolver
import android.net.Uri
import java.io.InterruptedIOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

class StreamPartRequestBody(
        private val contentResolver: ContentResolver,
        private val uri: Uri,
        private val contentType: MediaType?,
        private val shouldAbort: () -> Boolean = { false },
) : RequestBody() {
    override fun contentType(): MediaType? = contentType

    override fun writeTo(sink: BufferedSink) {
        val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("openInputStream failed")
        input.source().use { source ->
            val buffer = Buffer()
            // Checked before every read, so cancellation takes effect within one 64 KiB chunk; end
            // of stream returns normally, while an abort leaves the loop and throws.
            while (!shouldAbort()) {
                val read = source.read(buffer, STREAM_CHUNK_BYTES)
                if (read == -1L) return
                sink.write(buffer, read)
            }
            throw InterruptedIOException("upload cancelled")
        }
    }

    private companion object {
        private const val STREAM_CHUNK_BYTES = 64L * 1024L
    }
}
