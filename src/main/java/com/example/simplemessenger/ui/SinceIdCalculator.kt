package com.example.simplemessenger.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Picks the message id to poll from; 0 asks for the whole history, -1 means the screen is closing.
 */
internal class SinceIdCalculator(private val activity: ChatActivity, private val tick: Int) {
    operator fun invoke(s: CoroutineScope): Int {
        if (activity.isFinishing) return -1
        // Own messages the peer has not read yet
        val outgoingUnread = activity.adapter.currentList.any {
            it.from_id == activity.currentUserId && !it.is_read
        }
        // A negative lastMessageId always yields 0. With a non-negative id, tick 30 gives 0, and
        // tick 7 gives 0 only while own messages are unread. Tick 8 gives lastMessageId.
        return if (activity.lastMessageId < 0) {
            0
        } else {
            // Full reload every 15th tick, and every other tick while read marks are pending
            if (tick % 15 == 0 || (outgoingUnread && tick % 2 == 1)) {
                0
            } else {
                activity.lastMessageId
            }
        }
    }
}
