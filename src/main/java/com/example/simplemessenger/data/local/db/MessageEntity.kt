/*
 * A stored message row keyed by messageId and indexed on owner and peer, with a second index that
 * also covers createdAt; updatedAtMs defaults to the clock reading taken when the object is built.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "messages",
    indices = [Index("ownerUserId", "peerUserId"), Index("ownerUserId", "peerUserId", "createdAt")]
)
data class MessageEntity(
    @PrimaryKey
    val messageId: Int,
    val ownerUserId: Int,
    val peerUserId: Int,
    val fromUserId: Int,
    val toUserId: Int,
    val text: String,
    val rawText: String?,
    val createdAt: String,
    val fileName: String?,
    val fileSize: Long?,
    val hasAttachment: Boolean,
    val isRead: Boolean,
    val updatedAtMs: Long = System.currentTimeMillis()
)
