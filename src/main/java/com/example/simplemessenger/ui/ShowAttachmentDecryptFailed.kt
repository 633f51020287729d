/*
 * Shows a long toast that an attachment could not be decrypted, unless the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.R

internal fun ChatActivity.showAttachmentDecryptFailed() {
    if (isFinishing) return
    Toast.makeText(this, R.string.attachment_decrypt_failed, Toast.LENGTH_LONG).show()
}
