/*
 * Acts on a call-invite response: success with a call id opens the outgoing-call screen, passing
 * both users, the expected peer key fingerprint and the video flag; otherwise a toast shows the
 * server error or generic text.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.widget.Toast

import com.example.simplemessenger.data.CallInviteResponse

internal class CallResultTask(private val activity: ChatActivity, private val resp: CallInviteResponse, private val video: Boolean) {
    fun execute() {
        if (activity.isFinishing) return
        // A call id is required too, since it becomes the Int extra.
        if (resp.success && resp.call_id != null) {
            val intent = Intent(activity, OutgoingCallActivity::class.java).apply {
                putExtra("call_id", resp.call_id.toInt())
                putExtra("callee_name", activity.targetUserName)
                putExtra("caller_id", activity.currentUserId)
                putExtra("callee_id", activity.targetUserId)
                putExtra("expected_peer_fingerprint", resp.callee_key_fingerprint)
                putExtra("is_video", video)
            }
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, resp.error ?: "Не удалось начать звонок", Toast.LENGTH_SHORT).show()
        }
    }
}
