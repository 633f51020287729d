/*
 * Shows a long toast that the peer has no encryption key, unless the chat activity is already
 * finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import kotlinx.coroutines.CoroutineScope

internal class NoEncryptionKeyToast(private val activity: ChatActivity) {
    operator fun invoke(s: CoroutineScope) {
        if (!activity.isFinishing) {
            Toast.makeText(activity, R.string.peer_no_encryption_key, Toast.LENGTH_LONG).show()
        }
    }
}
