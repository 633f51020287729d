/*
 * Stores a sync_state row by key, replacing any row already under that key, and reads one back or
 * null.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: SyncStateEntity)

    @Query("SELECT * FROM sync_state WHERE stateKey = :key LIMIT 1")
    suspend fun get(key: String): SyncStateEntity?
}
