/*
 * Starts the upload progress indicator for a voice upload of len bytes.
 */
package com.example.simplemessenger.ui

internal suspend fun showVoiceUploadProgress(activity: ChatActivity, len: Long) {
    if (!activity.isFinishing) {
        // When canUseE2FilePayload is true, -1 is passed instead of the byte length.
        if (activity.canUseE2FilePayload()) activity.showUploadProgressStart(-1L)
        else activity.showUploadProgressStart(len)
    }
}
