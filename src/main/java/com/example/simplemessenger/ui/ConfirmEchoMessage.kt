/*
 * Passes confirmLocalEchoMessage the optimistic id, the response's message_id and created_at, and
 * the original text.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.SendMessageResponse

internal fun ChatActivity.confirmEchoMessage(
    optimisticMessageId: Int,
    resp: SendMessageResponse,
    originalContent: String,
) {
    confirmLocalEchoMessage(
        optimisticMessageId,
        resp.message_id,
        resp.created_at,
        originalContent,
    )
}
