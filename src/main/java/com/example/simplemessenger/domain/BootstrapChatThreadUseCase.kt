/*
 * Asks the chat repository to bootstrap the owner and peer thread from legacy data.
 */
package com.example.simplemessenger.domain

class BootstrapChatThreadUseCase(
    private val repository: ChatRepository
) {
    suspend operator fun invoke(ownerUserId: Int, peerUserId: Int) {
        repository.bootstrapThreadFromLegacy(ownerUserId, peerUserId)
    }
}
