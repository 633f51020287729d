package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ChatMessagesCache
import com.example.simplemessenger.data.MessageDto

/**
 * Reads the cached messages for this chat.
 */
internal fun ChatActivity.loadCachedMessages(): List<MessageDto> {
    // Arguments go current user then peer, the same order the save calls use.
    return ChatMessagesCache.load(this, currentUserId, targetUserId).orEmpty()
}
