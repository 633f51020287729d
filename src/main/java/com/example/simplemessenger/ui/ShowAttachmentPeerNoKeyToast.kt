package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.R

/** Длинный тост о том, что у пира нет encryption key. */
internal fun ChatActivity.showAttachmentPeerNoKeyToast() {
            // No toast is shown once the activity is finishing.
            if (!isFinishing) {
                Toast.makeText(this, R.string.peer_no_encryption_key, Toast.LENGTH_LONG).show()
            }
        }
