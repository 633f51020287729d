/*
 * Reports whether the room_chat_enabled feature flag is on, via the activity's container.
 */
package com.example.simplemessenger.ui

/** Гейт `room_chat_enabled` в ChatActivity. */
internal class ChatActivityRoomChatEnabled(private val activity: ChatActivity) {
    public suspend fun run(): Boolean =
        activity.appContainer.isFeatureEnabledUseCase("room_chat_enabled")
}
