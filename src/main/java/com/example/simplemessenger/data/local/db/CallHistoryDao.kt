/*
 * Reads and writes call history entries for each owning user. Both list queries order entries by
 * endedAtMs, newest first. observeHistory and observeMissedCount return Flows that emit again when
 * the table changes, while list, the upserts and clear each run once.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {

    /**
     * The latest ended calls come first.
     */
    @Query(
        """
        SELECT * FROM call_history_entries
        WHERE ownerUserId = :ownerUserId
        ORDER BY endedAtMs DESC
        """
    )
    fun observeHistory(ownerUserId: Int): Flow<List<CallHistoryEntryEntity>>

    @Query(
        """
        SELECT * FROM call_history_entries
        WHERE ownerUserId = :ownerUserId
        ORDER BY endedAtMs DESC
        """
    )
    /**
     * Returns a one-time snapshot in the same order as observeHistory.
     */
    suspend fun list(ownerUserId: Int): List<CallHistoryEntryEntity>

    /**
     * Updates the row with the same primary key if one exists, and otherwise inserts it.
     */
    @Upsert
    suspend fun upsert(entry: CallHistoryEntryEntity)

    @Upsert
    suspend fun upsertAll(entries: List<CallHistoryEntryEntity>)

    /**
     * Counts the owner's missed calls. The outcome must match the exact text 'missed'.
     */
    @Query(
        """
        SELECT COUNT(*) FROM call_history_entries
        WHERE ownerUserId = :ownerUserId
          AND outcome = 'missed'
        """
    )
    fun observeMissedCount(ownerUserId: Int): Flow<Int>

    /**
     * Deletes only the given owner's rows, after which that owner's observeMissedCount emits 0.
     */
    @Query("DELETE FROM call_history_entries WHERE ownerUserId = :ownerUserId")
    suspend fun clear(ownerUserId: Int)
}
