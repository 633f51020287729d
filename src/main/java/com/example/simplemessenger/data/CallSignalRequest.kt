package com.example.simplemessenger.data

import com.google.gson.JsonObject

// Raw signaling payloads
data class CallSignalRequest(
    val call_id: Int,
    val sender_id: Int,
    val type: String,
    val payload: JsonObject
)
