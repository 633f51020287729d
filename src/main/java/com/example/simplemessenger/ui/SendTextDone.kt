/*
 * Handles a text send's result by clearing the input on success or showing a generic failure
 * toast.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.data.GroupMessageEnvelopeResponse

internal suspend fun sendTextDone(response: GroupMessageEnvelopeResponse?, activity: GroupChatActivity) {
    // A null response also fails.
    if (response?.success == true) {
        activity.etMessage.setText("")
    } else {
        Toast.makeText(activity, R.string.groups_action_failed, Toast.LENGTH_SHORT).show()
    }
}
