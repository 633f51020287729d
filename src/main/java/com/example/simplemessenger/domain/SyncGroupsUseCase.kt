/*
 * Starts a sync of the owner's group list through the repository.
 */
package com.example.simplemessenger.domain

class SyncGroupsUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(ownerUserId: Int) {
        repository.syncGroups(ownerUserId)
    }
}
