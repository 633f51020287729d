/*
 * Clears the text-send in-flight flag, then calls setTextSendingUi(true) unless finishing.
 */
package com.example.simplemessenger.ui

internal fun ChatActivity.endTextSend() {
    textSendInFlight.set(false)
    if (!isFinishing) setTextSendingUi(true)
}
