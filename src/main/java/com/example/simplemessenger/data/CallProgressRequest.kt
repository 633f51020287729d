package com.example.simplemessenger.data

// Progress request
data class CallProgressRequest(
    val call_id: Int,
    val status: String
)
