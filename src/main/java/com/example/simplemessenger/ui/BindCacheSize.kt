/*
 * Shows a byte count as a human-readable profile cache size, unless the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.text.format.Formatter
import com.example.simplemessenger.R

internal fun ContactsActivity.bindCacheSize(bytes: Long) {
    if (isFinishing) return
    tvProfileCacheSize?.text = getString(R.string.profile_cache_size_fmt, Formatter.formatFileSize(this, bytes))
}
