/*
 * Listens to app-wide incoming-message signals and refreshes the open chat only when the sender is
 * this chat's peer.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.SimpleMessengerApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Фоновый коллектор входящих для обновления UI без выхода из чата.
 */
internal class ChatActivityIncomingPeerCollector(private val activity: ChatActivity) {
    public suspend fun run(): Unit {
        SimpleMessengerApp.instance.chatRefreshSignals.incomingFromPeer.collect { senderUserId ->
            if (senderUserId == activity.targetUserId && activity.currentUserId > 0) {
                // The refresh runs on IO under the activity's peer mutex, so overlapping signals
                // refresh one after another.
                withContext(Dispatchers.IO) {
                    activity.peerRefreshMutex.withLock { activity.refreshMessagesAndScroll() }
                }
            }
        }
    }
}
