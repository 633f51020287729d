/*
 * Invites a user into a group through the groups repository and returns its Boolean outcome.
 */
package com.example.simplemessenger.domain

class InviteUserToGroupUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(groupId: Int, userId: Int): Boolean =
        repository.inviteUser(groupId, userId)
}
