/*
 * Maps each emitted thread snapshot to DTOs and hands it to the activity's list. Scrolling and the
 * lastMessageId update are deferred to the submit callback.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.foundation.toMessageDto

/**
 * Наблюдает сообщения треда, передаёт их в список и прокручивает вниз при появлении новых.
 */
internal class ChatActivityMessagesCollector(private val activity: ChatActivity) {
    public suspend fun run(): Unit {
        activity.appContainer.observeChatMessagesUseCase(activity.currentUserId, activity.targetUserId)
            .collect { chatMessages ->
                if (activity.isFinishing) {
                    return@collect
                }
                val mapped = chatMessages.map { it.toMessageDto() }
                // An empty snapshot yields -1, the same value lastMessageId holds before anything
                // has been shown.
                val newLastId = mapped.lastOrNull()?.id ?: -1
                // For example, if the last seen id is 5 and the snapshot ends at 7, it is new. The
                // first emission always counts as new.
                val hasNew = newLastId > activity.lastMessageId || activity.lastMessageId == -1
                val shouldScroll = activity.forceScrollToBottom || hasNew
                // This branch runs only on the first non-empty load.
                if (activity.lastMessageId == -1 && newLastId != -1) {
                    activity.adapter.markLastAnimatedId(newLastId)
                }
                activity.baseMessagesForUi = mapped
                // Scrolling and recording the id happen inside the callback given to
                // submitUiMessages.
                activity.submitUiMessages(mapped) {
                    if (shouldScroll && mapped.isNotEmpty()) {
                        activity.rvMessages.scrollToPosition(activity.adapter.itemCount - 1)
                    }
                    activity.lastMessageId = newLastId
                    // forceScrollToBottom is a one-shot request and is cleared once it has been
                    // honoured.
                    if (activity.forceScrollToBottom) {
                        activity.forceScrollToBottom = false
                    }
                }
            }
    }
}
