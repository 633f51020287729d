/*
 * Defines one cached group message as a Room row keyed by ownerUserId, groupId and messageId. A
 * message stored again in the same thread therefore replaces the earlier copy. updatedAtMs
 * defaults to the time the object is constructed.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Cached group-chat message.
 */
@Entity(
    tableName = "group_messages",
    primaryKeys = ["ownerUserId", "groupId", "messageId"],
    indices = [Index("ownerUserId", "groupId"), Index("ownerUserId", "groupId", "createdAt")],
)
data class GroupMessageEntity(
    val ownerUserId: Int,
    val groupId: Int,
    val messageId: Int,
    val fromUserId: Int,
    val fromName: String?,
    val text: String,
    val fileName: String?,
    val fileSize: Double?,
    val hasAttachment: Boolean,
    val createdAt: String,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
