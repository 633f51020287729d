/*
 * Toasts on a failed mute-all toggle, then reloads group details either way.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal suspend fun GroupDetailsActivity.toggleMuteAllDone(ok: Boolean) {
    if (!ok) Toast.makeText(this, R.string.groups_action_failed, Toast.LENGTH_SHORT).show()
    refreshDetail()
}
