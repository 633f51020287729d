/*
 * Sends text to a group for an owner, returning the repository's nullable GroupMessage as it
 * comes.
 */
package com.example.simplemessenger.domain

class SendGroupMessageUseCase(
    private val repository: GroupsRepository
) {
    suspend operator fun invoke(ownerUserId: Int, groupId: Int, text: String): GroupMessage? {
        return repository.sendGroupMessage(ownerUserId, groupId, text)
    }
}
