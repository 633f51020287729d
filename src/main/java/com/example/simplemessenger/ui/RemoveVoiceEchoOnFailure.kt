/*
 * Drops the optimistic local echo with the given id from the chat.
 */
package com.example.simplemessenger.ui

internal suspend fun removeVoiceEchoOnFailure(activity: ChatActivity, optimisticId: Int) {
    activity.removeLocalEchoMessage(optimisticId)
}
