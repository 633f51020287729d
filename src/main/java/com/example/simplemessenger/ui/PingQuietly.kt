package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.PingRequest

// Presence обновляем параллельно fetch'у и тоже без права ломать сам polling.
internal suspend fun ChatActivity.pingQuietly() {
    // This catches every Exception, not only network errors.
    try {
        ApiClient.api.ping(PingRequest(user_id = currentUserId))
    } catch (e: Exception) {
    }
}
