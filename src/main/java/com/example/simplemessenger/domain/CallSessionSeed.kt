/*
 * Immutable input describing a call from one user's side, without status or timestamps.
 */
package com.example.simplemessenger.domain

data class CallSessionSeed(
    val callId: Int,
    val ownerUserId: Int,
    val peerUserId: Int,
    val callerUserId: Int,
    val calleeUserId: Int,
    val isCaller: Boolean,
    val isVideo: Boolean,
    val peerDisplayName: String? = null
)
