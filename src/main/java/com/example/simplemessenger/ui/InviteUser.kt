/*
 * Invites a user to the current group, then on the main thread shows a sent-or-failed toast and
 * reloads the group details.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GroupDetailsActivity.inviteUser(userId: Int) {
    // A thrown error is shown the same as a false result.
    val ok = try { appContainer.inviteUserToGroupUseCase(groupId, userId) } catch (e: Throwable) { false }
    withContext(Dispatchers.Main) {
        Toast.makeText(
            this@inviteUser,
            if (ok) getString(R.string.groups_invite_sent) else getString(R.string.groups_action_failed),
            Toast.LENGTH_SHORT,
        ).show()
        refreshDetail()
    }
}
