/*
 * Deletes one message in the owner–peer conversation by passing all three ids to the chat
 * repository.
 */
package com.example.simplemessenger.domain

class DeleteChatMessageUseCase(
    private val repository: ChatRepository
) {
    suspend operator fun invoke(ownerUserId: Int, peerUserId: Int, messageId: Int) {
        repository.deleteMessage(ownerUserId, peerUserId, messageId)
    }
}
