/*
 * Shows the peer_no_encryption_key string resource as a long toast.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal fun showPeerNoEncryptionKey(activity: ChatActivity) {
  // Skipped once the activity is finishing.
  if (!activity.isFinishing) Toast.makeText(activity, R.string.peer_no_encryption_key, Toast.LENGTH_LONG).show()
}
