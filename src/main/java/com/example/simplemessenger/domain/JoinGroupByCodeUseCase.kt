/*
 * Joins the owner to a group by code through the repository and returns its nullable preview as
 * is.
 */
package com.example.simplemessenger.domain

class JoinGroupByCodeUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(ownerUserId: Int, code: String): GroupPreview? =
        repository.joinGroupByCode(ownerUserId, code)
}
