/*
 * Handles an attachment send's result by clearing the input on success or showing a failure toast
 * otherwise.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.data.GroupMessageEnvelopeResponse

internal suspend fun sendAttachmentDone(response: GroupMessageEnvelopeResponse?, activity: GroupChatActivity) {
    // A null response counts as failure.
    if (response?.success == true) {
        activity.etMessage.setText("")
    } else {
        Toast.makeText(activity, R.string.group_attachment_send_failed, Toast.LENGTH_SHORT).show()
    }
}
