/*
 * Has the chat drop its local echo with this id.
 */
package com.example.simplemessenger.ui

internal class RemoveLocalEchoTask(private val activity: ChatActivity, private val optimisticId: Int) {
    fun execute() {
        activity.removeLocalEchoMessage(optimisticId)
    }
}
