/*
 * Keeps each owner's inbox of notifications in the database and mirrors it to a legacy data
 * source. Reads map DAO rows to domain entries. Writes change the database first, then save or
 * clear the legacy copy. The legacy store seeds the database only while the owner's inbox is
 * empty.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.InboxNotificationEntry
import com.example.simplemessenger.domain.NotificationsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultNotificationsRepository(
    private val database: MessengerDatabase,
    private val legacy: LegacyFoundationDataSource,
) : NotificationsRepository {
    /**
     * Cap on the number of entries copied by bootstrapFromLegacy and addOrMerge.
     */
    private val maxItems = 200

    override fun observeInbox(ownerUserId: Int): Flow<List<InboxNotificationEntry>> {
        return database.inboxNotificationDao().observeInbox(ownerUserId).map { list -> list.map { it.toDomain() } }
    }

    override suspend fun listInbox(ownerUserId: Int): List<InboxNotificationEntry> {
        return database.inboxNotificationDao().listInbox(ownerUserId).map { it.toDomain() }
    }

    override suspend fun bootstrapFromLegacy(ownerUserId: Int) {
        if (ownerUserId <= 0) return
        // Seeding stops once the owner has rows, so repeat calls never overwrite the database.
        // With 300 legacy items, only the 200 newest by created_at_ms are inserted.
        if (database.inboxNotificationDao().count(ownerUserId) > 0) return
        val legacyItems = legacy.loadLegacyInboxNotifications()
        if (legacyItems.isEmpty()) return
        database.inboxNotificationDao().upsertAll(
            legacyItems
                .sortedByDescending { it.created_at_ms }
                .take(maxItems)
                .map { it.toEntity(ownerUserId) }
        )
    }

    override suspend fun addOrMerge(entry: InboxNotificationEntry) {
        // Entries with a non-positive owner or sender id are dropped silently.
        if (entry.ownerUserId <= 0 || entry.fromUserId <= 0) return
        database.inboxNotificationDao().upsert(entry.toEntity())
        // The inbox is re-read after the upsert so the legacy snapshot contains the merged entry.
        val snapshot = database.inboxNotificationDao().listInbox(entry.ownerUserId).take(maxItems).map { it.toDomain().toLegacyItem() }
        legacy.saveLegacyInboxNotifications(snapshot)
    }

    override suspend fun markAllRead(ownerUserId: Int) {
        if (ownerUserId <= 0) return
        database.inboxNotificationDao().markAllRead(ownerUserId)
        val snapshot = database.inboxNotificationDao().listInbox(ownerUserId).map { it.toDomain().toLegacyItem() }
        legacy.saveLegacyInboxNotifications(snapshot)
    }

    override suspend fun clear(ownerUserId: Int) {
        if (ownerUserId <= 0) return
        database.inboxNotificationDao().clear(ownerUserId)
        legacy.clearLegacyInboxNotifications()
    }

    override suspend fun unreadCount(ownerUserId: Int): Int {
        // A non-positive owner id returns 0 without querying the DAO.
        if (ownerUserId <= 0) return 0
        return database.inboxNotificationDao().unreadCount(ownerUserId)
    }
}
