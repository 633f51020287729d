/*
 * Settles a voice message's optimistic local echo once the server responds: success confirms it
 * with the server's id and time, and failure removes it and shows an error.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.SendMessageResponse

internal suspend fun confirmVoiceMessageResult(
    activity: ChatActivity,
    resp: SendMessageResponse,
    optimisticId: Int,
) {
    if (resp.success) {
        // Confirmation runs even while the activity is finishing, but removal and the toast run
        // only while it is alive.
        activity.confirmLocalEchoMessage(optimisticId, resp.message_id, resp.created_at, "🎤 Голосовое сообщение")
    }
    if (!activity.isFinishing) {
        if (!resp.success) {
            activity.removeLocalEchoMessage(optimisticId)
            activity.sendMessageFailureToast(resp, "Ошибка отправки голоса")
        }
    }
}
