/*
 * Immutable call state: CallSessionSeed's identity fields plus a status string, nullable text
 * timestamps and an end reason.
 */
package com.example.simplemessenger.domain

data class CallSessionSnapshot(
    val callId: Int,
    val ownerUserId: Int,
    val peerUserId: Int,
    val peerDisplayName: String?,
    val callerUserId: Int,
    val calleeUserId: Int,
    val isCaller: Boolean,
    val isVideo: Boolean,
    val status: String,
    val acceptedAt: String?,
    val connectedAt: String?,
    val endedAt: String?,
    val endReason: String?
)
