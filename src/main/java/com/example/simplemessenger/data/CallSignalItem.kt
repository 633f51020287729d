/*
 * Holds one signaling message for a call: its sender, optional key fingerprint, type and untyped
 * payload map.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class CallSignalItem(
    val id: Int,
    val call_id: Int,
    val sender_id: Int,
    @SerializedName("sender_key_fingerprint") val sender_key_fingerprint: String? = null,
    val type: String,
    val payload: Map<String, Any>,
    val created_at: String
)
