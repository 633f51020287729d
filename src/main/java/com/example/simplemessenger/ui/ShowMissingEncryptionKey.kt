/*
 * Shows a long toast that the peer lacks an encryption key, skipped while finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal fun ChatActivity.showMissingEncryptionKey() {
    if (!isFinishing) {
        Toast.makeText(this, R.string.peer_no_encryption_key, Toast.LENGTH_LONG).show()
    }
}
