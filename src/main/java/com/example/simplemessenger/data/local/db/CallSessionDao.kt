/*
 * Declares Room access to the `call_sessions` table by `callId`. REPLACE makes `upsert` overwrite
 * an existing session, `observeCall` emits null while no row matches, and `clear` deletes that
 * call's row.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallSessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(session: CallSessionEntity)

    @Query("SELECT * FROM call_sessions WHERE callId = :callId LIMIT 1")
    fun observeCall(callId: Int): Flow<CallSessionEntity?>

    @Query("SELECT * FROM call_sessions WHERE callId = :callId LIMIT 1")
    suspend fun getCall(callId: Int): CallSessionEntity?

    @Query("DELETE FROM call_sessions WHERE callId = :callId")
    suspend fun clear(callId: Int)
}
