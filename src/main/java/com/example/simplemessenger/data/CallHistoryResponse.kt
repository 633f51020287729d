/*
 * Wraps a success flag, a list of history items that defaults to empty, and an optional error.
 */
package com.example.simplemessenger.data

data class CallHistoryResponse(
    val success: Boolean,
    val items: List<CallHistoryItemDto> = emptyList(),
    val error: String? = null,
)
