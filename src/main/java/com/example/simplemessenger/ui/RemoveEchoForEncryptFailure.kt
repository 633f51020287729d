/*
 * Removes the local echo for optimisticId unconditionally, even when the chat activity is already
 * finishing.
 */
package com.example.simplemessenger.ui

import kotlinx.coroutines.CoroutineScope

internal class RemoveEchoForEncryptFailure(private val activity: ChatActivity, private val optimisticId: Int) {
    operator fun invoke(s: CoroutineScope) {
        activity.removeLocalEchoMessage(optimisticId)
    }
}
