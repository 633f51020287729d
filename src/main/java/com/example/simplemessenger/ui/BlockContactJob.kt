/*
 * Blocks a contact: conversation data with the peer is cleared locally first, then the server
 * block request runs, and its outcome goes to ShowBlockResult or ShowBlockSyncFailure on the main
 * thread.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.BlockUserRequest
import com.example.simplemessenger.data.PeerConversationCleaner
import com.example.simplemessenger.data.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BlockContactJob(
    private val activity: ContactsActivity,
    private val user: UserDto
) {
    suspend fun run() {
        // Cleanup runs before the request and is not undone when the request throws.
        PeerConversationCleaner.clearAll(activity, activity.currentUserId, user.id)
        try {
            val data = ApiClient.api.blockUser(BlockUserRequest(user.id))
            withContext(Dispatchers.Main) {
                ShowBlockResult(activity, data, user).run()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                ShowBlockSyncFailure(activity).run()
            }
        }
    }
}
