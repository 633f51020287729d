package com.example.simplemessenger.data

/**
 * Sent by the side that saw the peer's end: the same /api/call/end, naming who stops it.
 */
data class CallStopRequest(
    val call_id: Int,
    val user_id: Int,
    val reason: String,
)
