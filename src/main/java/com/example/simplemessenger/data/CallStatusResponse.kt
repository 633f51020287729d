package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

// ===============================
// Status response model
// ===============================
data class CallStatusResponse(
    val success: Boolean,
    val call_id: Int?,
    val status: String?,
    val caller_id: Int?,
    val callee_id: Int?,
    @SerializedName("caller_key_fingerprint") val caller_key_fingerprint: String? = null,
    @SerializedName("callee_key_fingerprint") val callee_key_fingerprint: String? = null,
    val is_video: Boolean? = null,
    val error: String? = null
)
