/*
 * Returns the groups repository's observable members of one group, as seen by the owner.
 */
package com.example.simplemessenger.domain

class ObserveGroupMembersUseCase(
    private val repository: GroupsRepository
) {
    operator fun invoke(ownerUserId: Int, groupId: Int) =
        repository.observeGroupMembers(ownerUserId, groupId)
}
