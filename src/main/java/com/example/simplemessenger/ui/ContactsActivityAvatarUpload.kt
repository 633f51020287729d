/*
 * Tells the user from ContactsActivity how an avatar upload ended; success shows a confirmation
 * toast and reloads the profile and contacts list, failure shows a toast. Both functions do
 * nothing once the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.data.SimpleResponse

internal fun ContactsActivity.showAvatarUploadResult(resp: SimpleResponse) {
    if (isFinishing) return
    if (resp.success) {
        Toast.makeText(
            this,
            R.string.profile_avatar_updated,
            Toast.LENGTH_SHORT,
        ).show()
        refreshProfile()
        refreshContactsList()
        return
    }

    // The server's error text takes priority; the generic failure string is used only when it is
    // null.
    Toast.makeText(
        this,
        resp.error ?: getString(R.string.profile_avatar_failed),
        Toast.LENGTH_SHORT,
    ).show()
}

internal fun ContactsActivity.showAvatarUploadFailure() {
    if (isFinishing) return
    Toast.makeText(
        this,
        R.string.profile_avatar_failed,
        Toast.LENGTH_SHORT,
    ).show()
}
