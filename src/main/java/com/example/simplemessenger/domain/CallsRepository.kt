/*
 * Store of call snapshots keyed by callId, read once through getCall or continuously via
 * observeCall.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface CallsRepository {
    fun observeCall(callId: Int): Flow<CallSessionSnapshot?>

    suspend fun getCall(callId: Int): CallSessionSnapshot?
    suspend fun upsertCall(session: CallSessionSnapshot)
    suspend fun clearCall(callId: Int)
}
