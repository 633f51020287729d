/*
 * Holds one call history record: ids, peer name, video flag, status and outcome strings, nullable
 * string timestamps, and an integer duration.
 */
package com.example.simplemessenger.data

data class CallHistoryItemDto(
    val call_id: Int,
    val peer_id: Int,
    val peer_name: String?,
    val direction: String,
    val is_video: Boolean,
    val status: String,
    val outcome: String,
    val started_at: String?,
    val accepted_at: String?,
    val connected_at: String?,
    val ended_at: String?,
    val duration_seconds: Int,
    val end_reason: String?,
)
