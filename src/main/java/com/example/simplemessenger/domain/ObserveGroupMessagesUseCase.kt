/*
 * Returns the groups repository's observable messages of one group, as seen by the owner.
 */
package com.example.simplemessenger.domain

class ObserveGroupMessagesUseCase(
    private val repository: GroupsRepository
) {
    operator fun invoke(ownerUserId: Int, groupId: Int) =
        repository.observeGroupMessages(ownerUserId, groupId)
}
