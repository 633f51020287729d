/*
 * Rate-limits progress callbacks to at most one per 85 ms, except that a report with sent at or
 * above total always passes through.
 */
package com.example.simplemessenger.data

internal class UploadProgressThrottle(
        private val onProgress: (sent: Long, total: Long) -> Unit,
) {
    private var lastEmitAt: Long = 0L

    fun emit(sent: Long, total: Long) {
        val now = System.currentTimeMillis()
        val finished = sent >= total
        if (!finished && now - lastEmitAt < 85L) return
        lastEmitAt = now
        onProgress(sent, total)
    }
}
