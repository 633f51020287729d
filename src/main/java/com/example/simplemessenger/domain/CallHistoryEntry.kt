/*
 * Records one call for an owner and peer, with its direction, outcome, video flag, millisecond
 * timestamps and duration in seconds.
 */
package com.example.simplemessenger.domain

data class CallHistoryEntry(
    val callId: Int,
    val ownerUserId: Int,
    val peerUserId: Int,
    val peerDisplayName: String?,
    val direction: String,
    val isVideo: Boolean,
    val outcome: String,
    val startedAtMs: Long,
    val acceptedAtMs: Long?,
    val connectedAtMs: Long?,
    val endedAtMs: Long,
    val durationSeconds: Int
)
