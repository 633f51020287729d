/*
 * Syncs one group's messages for an owner through the repository; sinceId defaults to 0 and is
 * passed on unchanged.
 */
package com.example.simplemessenger.domain

class SyncGroupMessagesUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(ownerUserId: Int, groupId: Int, sinceId: Int = 0) {
        repository.syncGroupMessages(ownerUserId, groupId, sinceId)
    }
}
