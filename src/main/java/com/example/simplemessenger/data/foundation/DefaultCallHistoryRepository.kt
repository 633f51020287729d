/*
 * Stores call history per owner in the local Room database and mirrors it from the server. Reads
 * come from the DAO as flows or lists, mapped to domain entries. syncFromServer fetches a bounded
 * list and swaps it in for the owner's rows. clear asks the server first and wipes local rows only
 * after it succeeds.
 */
package com.example.simplemessenger.data.foundation

import androidx.room.withTransaction
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.CallHistoryEntry
import com.example.simplemessenger.domain.CallHistoryRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultCallHistoryRepository(
    private val database: MessengerDatabase
) : CallHistoryRepository {

    override fun observeHistory(ownerUserId: Int): Flow<List<CallHistoryEntry>> {
        return database.callHistoryDao().observeHistory(ownerUserId).map { rows ->
            rows.map { it.toDomain() }
        }
    }

    override fun observeMissedCount(ownerUserId: Int): Flow<Int> {
        return database.callHistoryDao().observeMissedCount(ownerUserId)
    }

    override suspend fun syncFromServer(ownerUserId: Int, limit: Int) {
        if (ownerUserId <= 0) return
        // The limit is clamped before the request, so 500 becomes 200 and 0 becomes 1.
        val response = ApiClient.api.getCallHistory(limit = limit.coerceIn(1, 200))
        // On a failed response the local history is left untouched.
        if (!response.success) return

        val items = response.items.map { dto ->
            dto.toDomain(ownerUserId).toEntity()
        }

        // Replace the owner's local history with the server copy in one transaction.
        database.withTransaction {
            // Clearing first drops rows the server no longer returns, and an empty server list
            // leaves the owner with no rows.
            database.callHistoryDao().clear(ownerUserId)
            if (items.isNotEmpty()) {
                database.callHistoryDao().upsertAll(items)
            }
        }
    }

    override suspend fun upsert(entry: CallHistoryEntry) {
        // An entry with any id at zero or below is dropped without notice.
        if (entry.callId <= 0 || entry.ownerUserId <= 0 || entry.peerUserId <= 0) return
        database.callHistoryDao().upsert(entry.toEntity())
    }

    override suspend fun list(ownerUserId: Int): List<CallHistoryEntry> {
        return database.callHistoryDao().list(ownerUserId).map { it.toDomain() }
    }

    override suspend fun clear(ownerUserId: Int) {
        if (ownerUserId <= 0) return
        val response = ApiClient.api.clearCallHistory()
        // Local rows stay unless the server reports its copy cleared.
        if (!response.success) return
        database.callHistoryDao().clear(ownerUserId)
    }
}
