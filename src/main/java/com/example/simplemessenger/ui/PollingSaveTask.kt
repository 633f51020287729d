package com.example.simplemessenger.ui

import com.example.simplemessenger.data.ChatMessagesCache
import com.example.simplemessenger.data.MessageDto

internal class PollingSaveTask(private val msgs: List<MessageDto>, private val activity: ChatActivity, private val fullSync: Boolean) {
    fun execute() {
        // Non-empty results are saved on any poll. An empty incremental poll leaves the cache
        // untouched.
        if (msgs.isNotEmpty()) {
            ChatMessagesCache.save(activity, activity.currentUserId, activity.targetUserId, msgs)
        } else if (fullSync) {
            // An empty full sync means the chat has no messages left, so drop the cached copy
            ChatMessagesCache.clear(activity, activity.currentUserId, activity.targetUserId)
        }
    }
}
