package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ChatMessagesCache
import com.example.simplemessenger.data.MessageDto

/**
 * Persists the merged message list for this chat/user pair.
 */
internal fun ChatActivity.saveMergedMessages(merged: List<MessageDto>) {
    // Keyed the same way loadCachedMessages reads, current user then peer.
    ChatMessagesCache.save(this, currentUserId, targetUserId, merged)
}
