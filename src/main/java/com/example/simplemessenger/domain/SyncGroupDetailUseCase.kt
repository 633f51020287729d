/*
 * Refreshes one group's detail for the owner and returns the repository's nullable GroupDetail.
 */
package com.example.simplemessenger.domain

class SyncGroupDetailUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(ownerUserId: Int, groupId: Int): GroupDetail? {
        return repository.syncGroupDetail(ownerUserId, groupId)
    }
}
