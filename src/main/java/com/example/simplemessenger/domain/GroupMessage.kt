/*
 * Immutable group message record; fileName and fileSize are nullable beside the hasAttachment
 * flag, and createdAt stays a string.
 */
package com.example.simplemessenger.domain

data class GroupMessage(
    val id: Int,
    val ownerUserId: Int,
    val groupId: Int,
    val fromUserId: Int,
    val fromName: String?,
    val text: String,
    val fileName: String?,
    val fileSize: Double?,
    val hasAttachment: Boolean,
    val createdAt: String
)
