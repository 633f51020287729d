/*
 * Holds the server's reply to a call invite, which Gson fills from JSON, including the caller and
 * callee key fingerprints.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

/**
 * Every field except success is nullable.
 */
data class CallInviteResponse(
    val success: Boolean,
    val call_id: Int?,
    val status: String?,
    @SerializedName("caller_key_fingerprint") val caller_key_fingerprint: String? = null,
    @SerializedName("callee_key_fingerprint") val callee_key_fingerprint: String? = null,
    val is_video: Boolean? = null,
    val error: String? = null
)
