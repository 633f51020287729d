/*
 * Removes the local-echo message with this optimistic id from the chat.
 */
package com.example.simplemessenger.ui

internal class RemoveLocalEchoFallbackTask(private val activity: ChatActivity, private val optimisticId: Int) {
    fun execute() {
        activity.removeLocalEchoMessage(optimisticId)
    }
}
