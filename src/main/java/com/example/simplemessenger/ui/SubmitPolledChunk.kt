/*
 * Applies a polled message chunk: full syncs replace the list and incremental ones merge into it.
 * Afterwards the scroll position and lastMessageId are updated, and the list is persisted in the
 * background.
 */
package com.example.simplemessenger.ui

import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.data.MessageDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ChatActivity.submitPolledChunk(sinceId: Int, chunk: List<MessageDto>) {
    if (isFinishing) return

    var normalized = chunk

    if (sinceId > 0) {
        // An empty incremental chunk changes nothing, so the list is left untouched.
        if (normalized.isEmpty()) return
        // Example: current ids 1,2,3 plus chunk ids 3,4 give 1,2,3,4, and for id 3 the adapter's
        // existing copy is kept.
        normalized = (adapter.currentList + chunk).distinctBy { it.id }.sortedBy { it.id }
    }

    val latestId = normalized.lastOrNull()?.id ?: -1
    val hasNewLastMessage = latestId > lastMessageId
    // On first load the newest id is marked as already animated.
    val isInitialSync = lastMessageId == -1 && latestId != -1
    if (isInitialSync) {
        adapter.markLastAnimatedId(latestId)
        lastMessageId = latestId
    }

    val isFullSync = sinceId <= 0
    adapter.submitList(normalized) {
        if (isFullSync) {
            lastMessageId = latestId
            if ((hasNewLastMessage || forceScrollToBottom) && normalized.isNotEmpty()) {
                rvMessages.scrollToPosition(normalized.size - 1)
            }
            if (forceScrollToBottom) forceScrollToBottom = false
        } else {
            if ((hasNewLastMessage || forceScrollToBottom) && normalized.isNotEmpty()) {
                rvMessages.scrollToPosition(normalized.size - 1)
                forceScrollToBottom = false
                lastMessageId = latestId
            }
        }
    }

    lifecycleScope.launch(Dispatchers.IO) {
        persistChunk(normalized, chatKey, isFullSync)
    }
}
