/*
 * Pairs a success flag with group messages, an empty list by default.
 */
package com.example.simplemessenger.data

data class GroupMessagesResponse(
    val success: Boolean,
    val items: List<GroupMessageDto> = emptyList(),
    val error: String? = null
)
