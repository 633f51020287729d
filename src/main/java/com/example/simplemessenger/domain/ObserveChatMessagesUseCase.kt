/*
 * Passes through the chat repository's message stream for one owner and peer conversation.
 */
package com.example.simplemessenger.domain

class ObserveChatMessagesUseCase(
    private val repository: ChatRepository
) {
    operator fun invoke(ownerUserId: Int, peerUserId: Int) =
        repository.observeMessages(ownerUserId, peerUserId)
}
