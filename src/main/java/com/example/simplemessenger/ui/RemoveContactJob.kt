/*
 * Removes a contact: local conversation data is cleared, the server drops the contact, the local
 * id store is updated, then the result shows on the main thread.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.ContactIdsStore
import com.example.simplemessenger.data.PeerConversationCleaner
import com.example.simplemessenger.data.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RemoveContactJob(
    private val activity: ContactsActivity,
    private val user: UserDto
) {
    suspend fun run() {
        PeerConversationCleaner.clearAll(activity, activity.currentUserId, user.id)
        // A failed server call is only logged, so the local removal and success message still
        // follow.
        try {
            ApiClient.api.removeContact(user.id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ContactIdsStore.remove(activity, activity.currentUserId, user.id)
        withContext(Dispatchers.Main) {
            ShowRemoveResult(activity).run()
        }
    }
}
