/*
 * Contract for a per-owner inbox store: a Flow to watch entries, one-shot reads and an unread
 * count, an add-or-merge write, and bulk read marking and clearing.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface NotificationsRepository {
    fun observeInbox(ownerUserId: Int): Flow<List<InboxNotificationEntry>>
    suspend fun listInbox(ownerUserId: Int): List<InboxNotificationEntry>
    suspend fun addOrMerge(entry: InboxNotificationEntry)
    suspend fun unreadCount(ownerUserId: Int): Int
    suspend fun markAllRead(ownerUserId: Int)
    suspend fun clear(ownerUserId: Int)

    suspend fun bootstrapFromLegacy(ownerUserId: Int)
}
