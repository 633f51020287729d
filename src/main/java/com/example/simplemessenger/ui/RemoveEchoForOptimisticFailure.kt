/*
 * Removes the local echo for the given optimistic message id.
 */
package com.example.simplemessenger.ui

internal fun ChatActivity.removeEchoForOptimisticFailure(optimisticMessageId: Int) {
    removeLocalEchoMessage(optimisticMessageId)
}
