/*
 * Keeps call history per owner, which can be observed or listed, upserted one entry at a time,
 * synced from the server or cleared.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface CallHistoryRepository {
    fun observeHistory(ownerUserId: Int): Flow<List<CallHistoryEntry>>
    fun observeMissedCount(ownerUserId: Int): Flow<Int>
    suspend fun list(ownerUserId: Int): List<CallHistoryEntry>
    suspend fun upsert(entry: CallHistoryEntry)
    suspend fun syncFromServer(ownerUserId: Int, limit: Int = 100)
    suspend fun clear(ownerUserId: Int)
}
