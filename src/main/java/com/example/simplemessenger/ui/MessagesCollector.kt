/*
 * Passes each emitted message list to the activity's adapter, then scrolls to the newest row.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.domain.GroupMessage

import kotlinx.coroutines.flow.FlowCollector

class MessagesCollector(private val activity: GroupChatActivity) :
    FlowCollector<List<GroupMessage>> {

    override suspend fun emit(value: List<GroupMessage>) {
        activity.adapter.submit(value)

        // Skipped for an empty list, where lastIndex would be -1.
        if (value.isNotEmpty()) {
            activity.rv.scrollToPosition(value.lastIndex)
        }
    }
}
