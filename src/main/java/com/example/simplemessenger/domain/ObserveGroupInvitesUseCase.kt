/*
 * Returns the groups repository's observable invites for the given owner.
 */
package com.example.simplemessenger.domain

class ObserveGroupInvitesUseCase(
    private val repository: GroupsRepository
) {
    operator fun invoke(ownerUserId: Int) = repository.observeInvites(ownerUserId)
}
