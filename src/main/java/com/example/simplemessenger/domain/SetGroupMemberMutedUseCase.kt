/*
 * Mutes or unmutes one member of a group and returns the repository's Boolean outcome unchanged.
 */
package com.example.simplemessenger.domain

class SetGroupMemberMutedUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(groupId: Int, userId: Int, muted: Boolean): Boolean {
        return repository.setMemberMuted(groupId, userId, muted)
    }
}
