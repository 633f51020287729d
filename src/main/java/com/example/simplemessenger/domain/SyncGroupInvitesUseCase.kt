/*
 * Starts a sync of the owner's group invites through the repository.
 */
package com.example.simplemessenger.domain

class SyncGroupInvitesUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(ownerUserId: Int) {
        repository.syncInvites(ownerUserId)
    }
}
