/*
 * Settles an attachment send from the server response: success confirms the optimistic echo and
 * clears the input field, and failure removes the echo and shows a toast.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.SendMessageResponse

/** Финал подготовленной отправки: подтвердить сообщение, очистить поле, показать ошибку. */
internal fun ChatActivity.finishPreparedUpload(
            resp: SendMessageResponse,
            optimisticId: Int,
            caption: String,
            displayName: String,
        ) {
            if (resp.success) {
                // The confirmed text is built from the caption plus the display name.
                confirmLocalEchoMessage(
                    optimisticId,
                    resp.message_id,
                    resp.created_at,
                    buildOptimisticAttachmentText(caption, "\uD83D\uDCCE $displayName"),
                )
            }
            // Confirmation above runs even while finishing; only the steps below are skipped then.
            if (!isFinishing && resp.success) {
                etMessage.text.clear()
            } else if (!isFinishing) {
                removeLocalEchoMessage(optimisticId)
                sendMessageFailureToast(resp, "Ошибка отправки файла")
            }
        }
