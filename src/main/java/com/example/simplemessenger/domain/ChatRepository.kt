/*
 * Per-thread message and draft store, where a thread is identified by an ownerUserId and
 * peerUserId pair, and every method takes both ids.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface ChatRepository {
    /**
     * Emits whole message lists for the thread rather than single messages.
     */
    fun observeMessages(ownerUserId: Int, peerUserId: Int): Flow<List<ChatMessage>>
    suspend fun replaceThreadSnapshot(ownerUserId: Int, peerUserId: Int, messages: List<ChatMessage>)
    suspend fun mergeThreadChunk(ownerUserId: Int, peerUserId: Int, messages: List<ChatMessage>)
    suspend fun deleteMessage(ownerUserId: Int, peerUserId: Int, messageId: Int)
    suspend fun clearThread(ownerUserId: Int, peerUserId: Int)
    suspend fun bootstrapThreadFromLegacy(ownerUserId: Int, peerUserId: Int)
    /**
     * Returns a non-null String, so callers need no null check.
     */
    suspend fun getDraft(ownerUserId: Int, peerUserId: Int): String
    suspend fun saveDraft(ownerUserId: Int, peerUserId: Int, text: String)
}
