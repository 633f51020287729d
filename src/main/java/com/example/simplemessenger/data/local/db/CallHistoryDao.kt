package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {

    /**
     * Newest calls come first.
     */
    @Query(
        """
        SELECT * FROM call_history_entries
        WHERE ownerUserId = :ownerUserId
        ORDER BY startedAtMs DESC
        """
    )
    fun observeHistory(ownerUserId: Int): Flow<List<CallHistoryEntryEntity>>

    @Query(
        """
        SELECT * FROM call_history_entries
        WHERE ownerUserId = :ownerUserId
        ORDER BY startedAtMs DESC
        """
    )
    suspend fun list(ownerUserId: Int): List<CallHistoryEntryEntity>

    @Upsert
    suspend fun upsert(entry: CallHistoryEntryEntity)

    @Upsert
    suspend fun upsertAll(entries: List<CallHistoryEntryEntity>)

    /**
     * Counts only the owner's own missed calls, where viewer equals owner. The status must match
     * the exact text 'MISSED'.
     */
    @Query(
        """
        SELECT COUNT(*) FROM call_history_entries
        WHERE ownerUserId = :ownerUserId
          AND viewerUserId = :ownerUserId
          AND status = 'MISSED'
        """
    )
    fun observeMissedCount(ownerUserId: Int): Flow<Int>

    /**
     * Deletes only this owner's rows.
     */
    @Query("DELETE FROM call_history_entries WHERE ownerUserId = :ownerUserId")
    suspend fun clear(ownerUserId: Int)
}
