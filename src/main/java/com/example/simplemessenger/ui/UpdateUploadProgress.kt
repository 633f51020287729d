/*
 * Resets upload progress by hiding it, then starting it with the file's length.
 */
package com.example.simplemessenger.ui

import java.io.File

internal fun updateUploadProgress(activity: ChatActivity, encFile: File) {
  if (!activity.isFinishing) {
    activity.hideUploadProgress()
    // File.length() gives 0 for a missing file.
    activity.showUploadProgressStart(encFile.length())
  }
}
