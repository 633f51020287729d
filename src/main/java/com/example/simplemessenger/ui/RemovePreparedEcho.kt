/*
 * Removes the optimistic local echo identified by optimisticId.
 */
package com.example.simplemessenger.ui

/** Убрать optimistic-эхо. */
internal fun ChatActivity.removePreparedEcho(optimisticId: Int) {
            removeLocalEchoMessage(optimisticId)
        }
