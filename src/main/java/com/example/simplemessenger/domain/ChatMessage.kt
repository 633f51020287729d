/*
 * One chat message between two user ids, with optional attachment metadata and read state.
 */
package com.example.simplemessenger.domain

data class ChatMessage(
    val id: Int,
    val fromId: Int,
    val toId: Int,
    val text: String,
    val rawText: String?,
    val createdAt: String,
    val fileName: String?,
    val fileSizeBytes: Long?,
    val hasAttachment: Boolean,
    val isRead: Boolean
)
