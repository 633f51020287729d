/*
 * Declares the Room queries over inbox_notifications, each one filtered by ownerUserId. It covers
 * upserts, a newest-first list by createdAtMs that is read once or observed as a Flow, unread and
 * total counts, marking all items read, and clearing an owner's rows.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface InboxNotificationDao {
    @Upsert
    suspend fun upsert(item: InboxNotificationEntity)

    @Upsert
    suspend fun upsertAll(items: List<InboxNotificationEntity>)

    @Query("SELECT * FROM inbox_notifications WHERE ownerUserId = :ownerUserId ORDER BY createdAtMs DESC")
    fun observeInbox(ownerUserId: Int): Flow<List<InboxNotificationEntity>>

    @Query("SELECT * FROM inbox_notifications WHERE ownerUserId = :ownerUserId ORDER BY createdAtMs DESC")
    suspend fun listInbox(ownerUserId: Int): List<InboxNotificationEntity>

    /**
     * A row counts as unread while read = 0, so this count drops to 0 after markAllRead.
     */
    @Query("SELECT COUNT(1) FROM inbox_notifications WHERE ownerUserId = :ownerUserId AND read = 0")
    suspend fun unreadCount(ownerUserId: Int): Int

    @Query("SELECT COUNT(1) FROM inbox_notifications WHERE ownerUserId = :ownerUserId")
    suspend fun count(ownerUserId: Int): Int

    /**
     * Limiting this to read = 0 leaves rows that are already read untouched.
     */
    @Query("UPDATE inbox_notifications SET read = 1 WHERE ownerUserId = :ownerUserId AND read = 0")
    suspend fun markAllRead(ownerUserId: Int)

    /**
     * Removes only the given owner's rows and leaves other owners' notifications in place.
     */
    @Query("DELETE FROM inbox_notifications WHERE ownerUserId = :ownerUserId")
    suspend fun clear(ownerUserId: Int)
}
