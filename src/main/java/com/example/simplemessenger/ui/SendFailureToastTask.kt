/*
 * Passes a failed send response to the chat's failure toast with a generic fallback, unless
 * finishing.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.SendMessageResponse

internal class SendFailureToastTask(private val activity: ChatActivity, private val resp: SendMessageResponse) {
    fun execute() {
        if (activity.isFinishing) return
        activity.sendMessageFailureToast(resp, "Ошибка отправки")
    }
}
