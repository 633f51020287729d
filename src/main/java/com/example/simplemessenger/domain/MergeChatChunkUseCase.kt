/*
 * Merges a chunk of messages into the owner's thread with a peer by passing the whole list to the
 * chat repository.
 */
package com.example.simplemessenger.domain

class MergeChatChunkUseCase(
    private val repository: ChatRepository
) {
    suspend operator fun invoke(ownerUserId: Int, peerUserId: Int, messages: List<ChatMessage>) {
        repository.mergeThreadChunk(ownerUserId, peerUserId, messages)
    }
}
