/*
 * Reads the saved draft text for one owner and peer conversation from the chat repository.
 */
package com.example.simplemessenger.domain

class LoadDraftUseCase(
    private val repository: ChatRepository
) {
    suspend operator fun invoke(ownerUserId: Int, peerUserId: Int): String =
        repository.getDraft(ownerUserId, peerUserId)
}
