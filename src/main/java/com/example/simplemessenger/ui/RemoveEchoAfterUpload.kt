/*
 * Removes the local echo for optimisticId from the chat, with no check that the activity is
 * finishing.
 */
package com.example.simplemessenger.ui

import kotlinx.coroutines.CoroutineScope

internal class RemoveEchoAfterUpload(private val activity: ChatActivity, private val optimisticId: Int) {
    operator fun invoke(s: CoroutineScope) {
        activity.removeLocalEchoMessage(optimisticId)
    }
}
