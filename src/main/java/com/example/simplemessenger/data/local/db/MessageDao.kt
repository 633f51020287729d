/*
 * Declares Room queries on the messages table, each scoped by the ownerUserId and peerUserId pair
 * that identifies a thread. observeThread is a live Flow, and the other methods are one-shot
 * suspending calls.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Re-emits the thread on each messages change, oldest messageId first, as the chat lists it.
     */
    @Query(
        "SELECT * FROM messages WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId ORDER BY messageId ASC"
    )
    fun observeThread(ownerUserId: Int, peerUserId: Int): Flow<List<MessageEntity>>

    /**
     * A row that conflicts with an existing key replaces it instead of failing, so the same list
     * can be written again safely.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<MessageEntity>)

    @Query(
        "SELECT * FROM messages WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId ORDER BY messageId ASC"
    )
    /**
     * Uses the same query and order as observeThread but returns a single snapshot.
     */
    suspend fun getThread(ownerUserId: Int, peerUserId: Int): List<MessageEntity>

    @Query("DELETE FROM messages WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId")
    suspend fun deleteThread(ownerUserId: Int, peerUserId: Int)

    /**
     * Returns 0 when the thread has no rows.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId")
    suspend fun countInThread(ownerUserId: Int, peerUserId: Int): Int

    /**
     * Limited to this owner/peer thread.
     */
    @Query("DELETE FROM messages WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId AND messageId = :messageId")
    suspend fun deleteMessage(ownerUserId: Int, peerUserId: Int, messageId: Int)
}
