/*
 * Restarts upload progress sized to the encrypted file's length.
 */
package com.example.simplemessenger.ui

import java.io.File

internal suspend fun startUploadProgressForFile(activity: ChatActivity, encFile: File) {
    if (!activity.isFinishing) {
        // Hiding first clears any indicator already showing before the new one starts.
        activity.hideUploadProgress()
        activity.showUploadProgressStart(encFile.length())
    }
}
