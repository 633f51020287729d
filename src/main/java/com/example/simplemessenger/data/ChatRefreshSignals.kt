/*
 * Two hot flows broadcast the ids of peers with new messages and of groups with events to any
 * current collectors, and senders never suspend.
 */
package com.example.simplemessenger.data

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * In-process refresh signals.
 * [incomingFromPeer] — new message from this peer id. [groupEvents] — event for this group id.
 */
class ChatRefreshSignals {
    /**
     * With 32 extra slots and DROP_OLDEST, tryEmit always succeeds. A slow collector loses the
     * oldest ids, and with no replay, ids sent while nobody collects are lost.
     */
    private val _incomingFromPeer = MutableSharedFlow<Int>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val _groupEvents = MutableSharedFlow<Int>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val incomingFromPeer: SharedFlow<Int> = _incomingFromPeer.asSharedFlow()
    val groupEvents: SharedFlow<Int> = _groupEvents.asSharedFlow()

    fun notifyNewMessageFrom(peerId: Int) {
        // Non-positive ids are dropped silently.
        if (peerId > 0) _incomingFromPeer.tryEmit(peerId)
    }

    fun notifyGroupEvent(groupId: Int) {
        if (groupId > 0) _groupEvents.tryEmit(groupId)
    }
}
