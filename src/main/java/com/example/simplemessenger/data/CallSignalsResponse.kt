/*
 * Wraps a list of CallSignalItem entries with a success flag and an optional error.
 */
package com.example.simplemessenger.data

data class CallSignalsResponse(
    val success: Boolean,
    val signals: List<CallSignalItem> = emptyList(),
    val error: String? = null
)
