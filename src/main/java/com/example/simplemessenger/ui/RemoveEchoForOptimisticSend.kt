/*
 * Same call as the failure variant: removeLocalEchoMessage with the optimistic id.
 */
package com.example.simplemessenger.ui

internal fun ChatActivity.removeEchoForOptimisticSend(optimisticMessageId: Int) {
    removeLocalEchoMessage(optimisticMessageId)
}
