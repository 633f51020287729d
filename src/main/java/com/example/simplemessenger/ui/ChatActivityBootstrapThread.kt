package com.example.simplemessenger.ui

/** Запускает bootstrap треда чата для текущего и целевого пользователя. */
internal class ChatActivityBootstrapThread(private val activity: ChatActivity) {
    public suspend fun run(): Unit {
        // Argument order is the current user first, then the target user.
        activity.appContainer.bootstrapChatThreadUseCase(activity.currentUserId, activity.targetUserId)
    }
}
