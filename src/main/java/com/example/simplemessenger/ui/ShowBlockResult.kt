/*
 * Applies a block response: on success the user moves from the contact id store to the blocked
 * store and the list refreshes; otherwise an error toast appears.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.data.BlockedUsersStore
import com.example.simplemessenger.data.ContactIdsStore
import com.example.simplemessenger.data.SimpleResponse
import com.example.simplemessenger.data.UserDto

internal class ShowBlockResult(
    private val activity: ContactsActivity,
    private val response: SimpleResponse,
    private val user: UserDto
) {
    fun run() {
        // A finishing activity skips everything, including both store updates.
        if (activity.isFinishing) return
        if (response.success) {
            ContactIdsStore.remove(activity, activity.currentUserId, user.id)
            BlockedUsersStore.add(activity, activity.currentUserId, user.id)
            Toast.makeText(activity, R.string.user_blocked, Toast.LENGTH_SHORT).show()
            activity.refreshContactsList()
        } else {
            // The server's error text is shown when present; a null error falls back to the
            // generic sync-failure message.
            val err = response.error ?: activity.getString(R.string.block_sync_failed)
            Toast.makeText(activity, err, Toast.LENGTH_SHORT).show()
        }
    }
}
