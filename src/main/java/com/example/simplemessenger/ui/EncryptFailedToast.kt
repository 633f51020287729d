/*
 * Shows a short toast saying an attachment could not be encrypted, skipped when the chat activity
 * is already finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import kotlinx.coroutines.CoroutineScope

internal class EncryptFailedToast(private val activity: ChatActivity) {
    operator fun invoke(s: CoroutineScope) {
        if (!activity.isFinishing) {
            Toast.makeText(activity, R.string.attachment_encrypt_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
