/*
 * Bans a user from a group through the repository and returns its Boolean result.
 */
package com.example.simplemessenger.domain

class BanGroupMemberUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(groupId: Int, userId: Int): Boolean {
        return repository.banMember(groupId, userId)
    }
}
