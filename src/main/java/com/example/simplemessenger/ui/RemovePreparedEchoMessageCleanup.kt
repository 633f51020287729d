/*
 * Deletes the optimistic echo message whose local id is optimisticId.
 */
package com.example.simplemessenger.ui

/** Убрать optimistic-эхо сообщения. */
internal fun ChatActivity.removePreparedEchoMessageCleanup(optimisticId: Int) {
            removeLocalEchoMessage(optimisticId)
        }
