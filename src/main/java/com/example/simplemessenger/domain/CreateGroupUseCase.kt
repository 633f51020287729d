/*
 * Creates a group for an owner by passing both arguments straight to the repository.
 */
package com.example.simplemessenger.domain

class CreateGroupUseCase(
    private val repository: GroupsRepository
) {
    /**
     * Returns whatever preview or null the repository gives.
     */
    suspend operator fun invoke(ownerUserId: Int, name: String): GroupPreview? {
        return repository.createGroup(ownerUserId = ownerUserId, name = name)
    }
}
