package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.CallAnswerRequest
import com.example.simplemessenger.data.CallEndRequest
import com.example.simplemessenger.data.CallProgressRequest
import com.example.simplemessenger.domain.CallHistoryEntry
import com.example.simplemessenger.domain.CallHistoryRepository
import com.example.simplemessenger.domain.CallOrchestrator
import com.example.simplemessenger.domain.CallSessionSeed
import com.example.simplemessenger.domain.CallSessionSnapshot
import com.example.simplemessenger.domain.CallsRepository
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the local call_sessions row in step with what this device and the server do to a call,
 * and leaves a local history entry when a call ends. The server's history replaces these entries
 * on the next sync.
 */
class DefaultCallOrchestrator(
    private val callsRepository: CallsRepository,
    private val callHistoryRepository: CallHistoryRepository,
) : CallOrchestrator {

    override fun observeCall(callId: Int): Flow<CallSessionSnapshot?> = callsRepository.observeCall(callId)

    /**
     * A null snapshot is ignored. A call already ended locally keeps its end, so a late event cannot
     * bring it back to life; the peer name known locally is kept when the event carries none.
     */
    override suspend fun applyRealtimeState(snapshot: CallSessionSnapshot?) {
        if (snapshot == null) return
        val existing = callsRepository.getCall(snapshot.callId)
        if (existing != null && existing.status in TERMINAL && snapshot.status !in TERMINAL) return
        val merged = snapshot.copy(peerDisplayName = snapshot.peerDisplayName ?: existing?.peerDisplayName)
        callsRepository.upsertCall(merged)
        if (merged.status in TERMINAL && existing?.status !in TERMINAL) recordHistory(merged)
    }

    override suspend fun seedIncoming(seed: CallSessionSeed) = seedCall(seed)

    override suspend fun seedOutgoing(seed: CallSessionSeed) = seedCall(seed)

    override suspend fun markConnecting(seed: CallSessionSeed) {
        // The server is told on a best-effort basis; the local state follows the connection anyway.
        runCatching { ApiClient.api.callProgress(CallProgressRequest(call_id = seed.callId, status = "connecting")) }
        update(seed) { it.copy(status = "connecting") }
    }

    /**
     * Asks the server for the call's status and stores it. Returns null when the server has no
     * status for the call.
     */
    override suspend fun syncCallStatus(seed: CallSessionSeed): CallSessionSnapshot? {
        val response = ApiClient.api.callStatus(seed.callId)
        val status = response.status
        if (!response.success || status.isNullOrBlank()) return null
        val current = callsRepository.getCall(seed.callId) ?: seed.toSnapshot("ringing")
        val synced = if (current.status in TERMINAL) current else current.copy(status = status)
        callsRepository.upsertCall(synced)
        return synced
    }

    override suspend fun acceptIncoming(seed: CallSessionSeed) {
        ApiClient.api.callAnswer(CallAnswerRequest(call_id = seed.callId, action = "accept"))
        update(seed) { it.copy(status = "accepted", acceptedAt = it.acceptedAt ?: nowIso()) }
    }

    override suspend fun declineIncoming(seed: CallSessionSeed) {
        ApiClient.api.callAnswer(CallAnswerRequest(call_id = seed.callId, action = "decline"))
        val declined = update(seed) { it.copy(status = "declined", endedAt = nowIso(), endReason = "declined") }
        recordHistory(declined)
    }

    override suspend fun markConnected(seed: CallSessionSeed) {
        runCatching { ApiClient.api.callProgress(CallProgressRequest(call_id = seed.callId, status = "connected")) }
        update(seed) { it.copy(status = "connected", connectedAt = it.connectedAt ?: nowIso()) }
    }

    /**
     * A failed server notice does not keep the call open locally: it is called from the
     * application scope after the screen has gone.
     */
    override suspend fun endCall(seed: CallSessionSeed, reason: String, notifyServer: Boolean) {
        if (notifyServer) {
            runCatching { ApiClient.api.callEnd(CallEndRequest(call_id = seed.callId, reason = reason)) }
        }
        val ended = update(seed) {
            it.copy(status = "ended", endedAt = it.endedAt ?: nowIso(), endReason = it.endReason ?: reason)
        }
        recordHistory(ended)
    }

    /**
     * Polls the server every intervalMs until the call reaches an end state or the Job is
     * cancelled. A failed poll is retried at the next tick.
     */
    override fun watchOutgoingStatus(scope: CoroutineScope, seed: CallSessionSeed, intervalMs: Long): Job =
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                val snapshot = runCatching { syncCallStatus(seed) }.getOrNull()
                if (snapshot != null && snapshot.status in TERMINAL) break
                delay(intervalMs)
            }
        }

    /**
     * A row that already exists (for example from a realtime event that came first) keeps its
     * status; only a missing peer name is filled in from the seed.
     */
    private suspend fun seedCall(seed: CallSessionSeed) {
        val existing = callsRepository.getCall(seed.callId)
        callsRepository.upsertCall(
            existing?.copy(peerDisplayName = existing.peerDisplayName ?: seed.peerDisplayName)
                ?: seed.toSnapshot("ringing")
        )
    }

    private suspend fun update(
        seed: CallSessionSeed,
        change: (CallSessionSnapshot) -> CallSessionSnapshot
    ): CallSessionSnapshot {
        val current = callsRepository.getCall(seed.callId) ?: seed.toSnapshot("ringing")
        val updated = change(current)
        callsRepository.upsertCall(updated)
        return updated
    }

    /**
     * One entry per call id: a later end of the same call replaces the earlier entry.
     */
    private suspend fun recordHistory(call: CallSessionSnapshot) {
        val endedAtMs = call.endedAt.toEpochMsOrNull() ?: System.currentTimeMillis()
        val acceptedAtMs = call.acceptedAt.toEpochMsOrNull()
        val connectedAtMs = call.connectedAt.toEpochMsOrNull()
        val outcome = when {
            connectedAtMs != null || acceptedAtMs != null -> "completed"
            call.status == "declined" || call.endReason == "declined" -> "declined"
            !call.isCaller -> "missed"
            call.endReason == "no_answer" -> "no_answer"
            else -> "cancelled"
        }
        callHistoryRepository.upsert(
            CallHistoryEntry(
                callId = call.callId,
                ownerUserId = call.ownerUserId,
                peerUserId = call.peerUserId,
                peerDisplayName = call.peerDisplayName,
                direction = if (call.isCaller) "outgoing" else "incoming",
                isVideo = call.isVideo,
                outcome = outcome,
                startedAtMs = acceptedAtMs ?: endedAtMs,
                acceptedAtMs = acceptedAtMs,
                connectedAtMs = connectedAtMs,
                endedAtMs = endedAtMs,
                durationSeconds = connectedAtMs?.let { ((endedAtMs - it) / 1000).toInt().coerceAtLeast(0) } ?: 0
            )
        )
    }

    private fun CallSessionSeed.toSnapshot(status: String): CallSessionSnapshot = CallSessionSnapshot(
        callId = callId,
        ownerUserId = ownerUserId,
        peerUserId = peerUserId,
        peerDisplayName = peerDisplayName,
        callerUserId = callerUserId,
        calleeUserId = calleeUserId,
        isCaller = isCaller,
        isVideo = isVideo,
        status = status,
        acceptedAt = null,
        connectedAt = null,
        endedAt = null,
        endReason = null
    )

    private fun nowIso(): String = Instant.now().toString()

    private fun String?.toEpochMsOrNull(): Long? =
        this?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    private companion object {
        val TERMINAL = setOf("ended", "declined")
    }
}
