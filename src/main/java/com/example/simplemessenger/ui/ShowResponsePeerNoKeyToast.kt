package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.R

/** Показать тост об отсутствии encryption key у пира. */
internal fun ChatActivity.showResponsePeerNoKeyToast() {
            // Skipped once the activity is finishing; the long toast keeps the message visible
            // longer.
            if (!isFinishing) {
                Toast.makeText(this, R.string.peer_no_encryption_key, Toast.LENGTH_LONG).show()
            }
        }
