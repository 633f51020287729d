/*
 * Hides the upload progress indicator, but only while the activity is not finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal suspend fun hideVoiceUploadProgress(activity: ChatActivity) {
    if (!activity.isFinishing) {
        activity.hideUploadProgress()
        // Using getAndSet(false) clears the cancel flag, so the cancelled toast shows once per
        // press.
        if (activity.uploadUserPressedCancel.getAndSet(false)) {
            Toast.makeText(activity, R.string.upload_cancelled, Toast.LENGTH_SHORT).show()
        }
    }
}
