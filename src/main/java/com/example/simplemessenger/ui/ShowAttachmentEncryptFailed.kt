/*
 * Shows a short toast that attachment encryption failed, skipped while the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal fun showAttachmentEncryptFailed(activity: ChatActivity) {
    if (!activity.isFinishing) {
        Toast.makeText(activity, R.string.attachment_encrypt_failed, Toast.LENGTH_SHORT).show()
    }
}
