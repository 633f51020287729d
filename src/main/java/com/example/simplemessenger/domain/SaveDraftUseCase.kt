/*
 * Stores the draft text for one owner and peer conversation through the chat repository.
 */
package com.example.simplemessenger.domain

class SaveDraftUseCase(
    private val repository: ChatRepository
) {
    suspend operator fun invoke(ownerUserId: Int, peerUserId: Int, text: String) {
        repository.saveDraft(ownerUserId, peerUserId, text)
    }
}
