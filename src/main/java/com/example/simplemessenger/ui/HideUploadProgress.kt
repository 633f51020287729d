/*
 * Hides upload progress on a live activity and, if the user had pressed cancel, toasts that the
 * upload was cancelled.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import kotlinx.coroutines.CoroutineScope

internal class HideUploadProgress(private val activity: ChatActivity) {
    operator fun invoke(s: CoroutineScope) {
        if (!activity.isFinishing) {
            activity.hideUploadProgress()
            // Atomic read-and-reset, so one cancel press yields at most one toast.
            if (activity.uploadUserPressedCancel.getAndSet(false)) {
                Toast.makeText(activity, R.string.upload_cancelled, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
