/*
 * Passes a full message list for one owner and peer thread to the repository's snapshot
 * replacement unchanged.
 */
package com.example.simplemessenger.domain

class ReplaceChatSnapshotUseCase(
    private val repository: ChatRepository
) {
    suspend operator fun invoke(ownerUserId: Int, peerUserId: Int, messages: List<ChatMessage>) {
        repository.replaceThreadSnapshot(ownerUserId, peerUserId, messages)
    }
}
