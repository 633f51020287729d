/*
 * Drops the optimistic echo for optimisticId; unlike the toast helpers, it runs even while the
 * activity finishes.
 */
package com.example.simplemessenger.ui

import kotlinx.coroutines.CoroutineScope

internal class RemoveEchoAfterUploadError(private val activity: ChatActivity, private val optimisticId: Int) {
    operator fun invoke(s: CoroutineScope) {
        activity.removeLocalEchoMessage(optimisticId)
    }
}
