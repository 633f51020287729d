/*
 * Shows a long toast that the peer has no encryption key, unless the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal suspend fun showPeerNoEncryptionKeyToast(activity: ChatActivity) {
    if (!activity.isFinishing) {
        Toast.makeText(activity, R.string.peer_no_encryption_key, Toast.LENGTH_LONG).show()
    }
}
