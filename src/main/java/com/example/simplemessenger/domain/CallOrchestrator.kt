/*
 * Declares the lifecycle of a call session keyed by call id, where a seed starts an incoming or
 * outgoing call, later calls move it through connecting, accepting or declining, connected and
 * ended, and observers get snapshots as a flow.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

interface CallOrchestrator {
    fun observeCall(callId: Int): Flow<CallSessionSnapshot?>
    suspend fun applyRealtimeState(snapshot: CallSessionSnapshot?)
    suspend fun seedIncoming(seed: CallSessionSeed)
    suspend fun seedOutgoing(seed: CallSessionSeed)
    suspend fun markConnecting(seed: CallSessionSeed)
    suspend fun syncCallStatus(seed: CallSessionSeed): CallSessionSnapshot?
    suspend fun acceptIncoming(seed: CallSessionSeed)
    suspend fun declineIncoming(seed: CallSessionSeed)
    suspend fun markConnected(seed: CallSessionSeed)
    suspend fun endCall(seed: CallSessionSeed, reason: String, notifyServer: Boolean = true)
    /**
     * Runs in the caller's scope, with a default interval of 1000 ms, and cancelling the returned
     * Job stops the watch.
     */
    fun watchOutgoingStatus(scope: CoroutineScope, seed: CallSessionSeed, intervalMs: Long = 1000L): Job
}
