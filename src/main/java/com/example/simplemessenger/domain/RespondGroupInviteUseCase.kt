/*
 * Forwards an owner's response to a group invite, given as a free-form action string, and returns
 * the repository's Boolean unchanged.
 */
package com.example.simplemessenger.domain

class RespondGroupInviteUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(ownerUserId: Int, inviteId: String, action: String): Boolean {
        return repository.respondInvite(ownerUserId, inviteId, action)
    }
}
