/*
 * Drops the optimistic attachment echo matching the given id.
 */
package com.example.simplemessenger.ui

/** Снять optimistic-эхо вложения. */
internal fun ChatActivity.removeResponseEcho(optimisticId: Int) {
            removeLocalEchoMessage(optimisticId)
        }
