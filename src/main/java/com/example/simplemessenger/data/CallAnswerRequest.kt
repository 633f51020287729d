/*
 * Immutable holder pairing a call id with an action string.
 */
package com.example.simplemessenger.data

data class CallAnswerRequest(
    val call_id: Int,
    val action: String,
)
