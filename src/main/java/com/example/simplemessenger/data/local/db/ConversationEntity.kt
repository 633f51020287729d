/*
 * Defines the Room table that holds one conversation summary per owner and peer pair, keyed on
 * both ids, with indexes on ownerUserId alone and on ownerUserId with lastMessageAt.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "conversations",
    primaryKeys = ["ownerUserId", "peerUserId"],
    indices = [Index("ownerUserId"), Index("ownerUserId", "lastMessageAt")]
)
/**
 * updatedAtMs defaults to when the object is built, not when the row is written.
 */
data class ConversationEntity(
    val ownerUserId: Int,
    val peerUserId: Int,
    val title: String,
    val subtitle: String?,
    val avatarRevision: Int,
    val isOnline: Boolean,
    val lastSeen: String?,
    val hasUnread: Boolean,
    val isBlocked: Boolean,
    val lastMessagePreview: String?,
    val lastMessageAt: String?,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
