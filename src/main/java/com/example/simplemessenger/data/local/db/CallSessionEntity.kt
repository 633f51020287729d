/*
 * Describes one row of call_sessions per callId. A row records the owner, peer, direction, media
 * kind, status and optional text timestamps, and updatedAtMs defaults to construction-time
 * milliseconds. Indexes cover ownerUserId, ownerUserId with peerUserId, and status.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "call_sessions",
    indices = [Index("ownerUserId"), Index("ownerUserId", "peerUserId"), Index("status")]
)
data class CallSessionEntity(
    @PrimaryKey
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
    val endReason: String?,
    val updatedAtMs: Long = System.currentTimeMillis()
)
