/*
 * Adapts the call-session DAO to CallsRepository, turning stored rows into domain snapshots on
 * read and snapshots into entities on write; reads return null when no row exists.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.CallSessionSnapshot
import com.example.simplemessenger.domain.CallsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultCallsRepository(private val database: MessengerDatabase) : CallsRepository {
    override fun observeCall(callId: Int): Flow<CallSessionSnapshot?> =
        database.callSessionDao().observeCall(callId).map { it?.toDomain() }

    override suspend fun getCall(callId: Int): CallSessionSnapshot? =
        database.callSessionDao().getCall(callId)?.toDomain()

    override suspend fun upsertCall(session: CallSessionSnapshot) {
        // Writes are skipped silently unless the call, owner and peer ids are all positive, so a
        // snapshot with peerUserId 0 never reaches the table.
        if (session.callId <= 0 || session.ownerUserId <= 0 || session.peerUserId <= 0) return
        database.callSessionDao().upsert(session.toEntity())
    }

    override suspend fun clearCall(callId: Int) {
        // Non-positive ids are ignored without touching the DAO.
        if (callId <= 0) return
        database.callSessionDao().clear(callId)
    }
}
