/*
 * Deletes a group by id and returns the repository's Boolean result unchanged.
 */
package com.example.simplemessenger.domain

class DeleteGroupUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(groupId: Int): Boolean {
        return repository.deleteGroup(groupId = groupId)
    }
}
