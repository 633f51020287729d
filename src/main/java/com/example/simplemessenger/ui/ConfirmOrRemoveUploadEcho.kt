/*
 * Settles a file upload's optimistic local echo from the send response: success confirms it with
 * the server id and time and clears the input, failure removes it and toasts an error.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.SendMessageResponse
import kotlinx.coroutines.CoroutineScope

internal class ConfirmOrRemoveUploadEcho(private val resp: SendMessageResponse, private val activity: ChatActivity, private val optimisticId: Int, private val caption: String, private val displayName: String) {
    operator fun invoke(s: CoroutineScope) {
        if (resp.success) {
            activity.confirmLocalEchoMessage(
                optimisticId,
                resp.message_id,
                resp.created_at,
                activity.buildOptimisticAttachmentText(caption, "📎 $displayName"),
            )
        }
        // The confirmation above runs even while the activity is finishing; only the view updates
        // below are skipped then.
        if (!activity.isFinishing && resp.success) {
            activity.etMessage.text.clear()
        } else if (!activity.isFinishing) {
            activity.removeLocalEchoMessage(optimisticId)
            activity.sendMessageFailureToast(resp, "Ошибка отправки файла")
        }
    }
}
