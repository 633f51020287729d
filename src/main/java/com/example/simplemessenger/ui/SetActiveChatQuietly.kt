/*
 * Sends the current and target user ids to the server as the open chat, swallowing any exception
 * so callers never see a failure.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ActiveChatRequest
import com.example.simplemessenger.data.ApiClient

// Регистрируем, какой чат открыт у текущего пользователя.
internal suspend fun ChatActivity.setActiveChatQuietly() {
    try {
        ApiClient.api.setActiveChat(
            ActiveChatRequest(
                user_id = currentUserId, peer_id = targetUserId
            )
        )
    } catch (e: Exception) {
    }
}
