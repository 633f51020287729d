/*
 * Starts the upload progress display on a live activity, passing the file size, or -1 when an
 * encrypted payload will be sent.
 */
package com.example.simplemessenger.ui

import kotlinx.coroutines.CoroutineScope

internal class ShowUploadProgressStart(private val activity: ChatActivity, private val totalBytes: Long) {
    operator fun invoke(s: CoroutineScope) {
        if (activity.isFinishing) return
        if (activity.canUseE2FilePayload()) {
            // Encrypted payload size is not known in advance
            activity.showUploadProgressStart(-1L)
        } else {
            activity.showUploadProgressStart(totalBytes)
        }
    }
}
