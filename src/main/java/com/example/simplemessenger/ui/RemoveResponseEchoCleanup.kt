/*
 * Clears the optimistic echo message for the given optimisticId.
 */
package com.example.simplemessenger.ui

/** Убрать optimistic-эхо сообщения. */
internal fun ChatActivity.removeResponseEchoCleanup(optimisticId: Int) {
            removeLocalEchoMessage(optimisticId)
        }
