/*
 * Shows the same long no-encryption-key toast for the voice path, unless the activity is
 * finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal suspend fun showPeerNoEncryptionKeyVoiceToast(activity: ChatActivity) {
    if (!activity.isFinishing) {
        Toast.makeText(activity, R.string.peer_no_encryption_key, Toast.LENGTH_LONG).show()
    }
}
