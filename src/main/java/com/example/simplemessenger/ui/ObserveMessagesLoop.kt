/*
 * Feeds this group's message stream into a collector bound to the activity.
 */
package com.example.simplemessenger.ui

internal suspend fun GroupChatActivity.observeMessagesLoop() {
    appContainer.observeGroupMessagesUseCase(currentUserId, groupId).collect(ObserveMessagesCollector(parent = this))
}
