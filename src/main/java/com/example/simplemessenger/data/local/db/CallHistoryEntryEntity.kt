/*
 * Defines the Room row for one call, keyed by `callId` and owned by `ownerUserId`. Its three
 * indices cover lookups by owner, by owner sorted on end time, and by owner and outcome.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "call_history_entries",
    indices = [
        Index("ownerUserId"),
        Index("ownerUserId", "endedAtMs"),
        Index("ownerUserId", "outcome")
    ]
)
data class CallHistoryEntryEntity(
    @PrimaryKey val callId: Int,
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
