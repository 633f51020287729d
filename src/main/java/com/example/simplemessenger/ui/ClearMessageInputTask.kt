/*
 * Empties the chat message input unless the activity is finishing.
 */
package com.example.simplemessenger.ui

internal class ClearMessageInputTask(private val activity: ChatActivity) {

    fun execute() {
        if (activity.isFinishing) return
        activity.etMessage.text.clear()
    }
}
