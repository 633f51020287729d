package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal fun showAttachmentEncryptFailed(activity: ChatActivity) {
  // Skipped once the activity is finishing, so no toast appears over a closing screen.
  if (!activity.isFinishing) Toast.makeText(activity, R.string.attachment_encrypt_failed, Toast.LENGTH_SHORT).show()
}
