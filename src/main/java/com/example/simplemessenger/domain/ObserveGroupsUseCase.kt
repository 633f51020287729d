/*
 * Returns the groups repository's observable groups for the given owner.
 */
package com.example.simplemessenger.domain

class ObserveGroupsUseCase(
    private val repository: GroupsRepository
) {
    operator fun invoke(ownerUserId: Int) = repository.observeGroups(ownerUserId)
}
