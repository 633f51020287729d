/*
 * Writes a message snapshot to ChatMessagesCache under owner and peer ids, needing only a Context.
 */
package com.example.simplemessenger.ui

import android.content.Context
import com.example.simplemessenger.data.ChatMessagesCache
import com.example.simplemessenger.data.MessageDto

fun savePausedMessages(ctx: Context, owner: Int, peer: Int, snapshot: List<MessageDto>) {
    ChatMessagesCache.save(ctx, owner, peer, snapshot)
}
