/*
 * Clears one conversation by passing the owner and peer ids to ChatRepository.clearThread.
 */
package com.example.simplemessenger.domain

class ClearChatThreadUseCase(
    private val repository: ChatRepository
) {
    suspend operator fun invoke(ownerUserId: Int, peerUserId: Int) {
        repository.clearThread(ownerUserId, peerUserId)
    }
}
