/*
 * Switches a group-wide mute flag through the repository and returns its Boolean result.
 */
package com.example.simplemessenger.domain

class SetGroupMuteAllUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(groupId: Int, muted: Boolean): Boolean {
        return repository.setMuteAll(groupId, muted)
    }
}
