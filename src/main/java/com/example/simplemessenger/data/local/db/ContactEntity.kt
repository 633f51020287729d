/*
 * Describes one row of contacts, a peer as seen by one owner, keyed by both user ids; updatedAtMs
 * defaults to the clock time when the object is built.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "contacts",
    primaryKeys = ["ownerUserId", "peerUserId"],
    indices = [Index("ownerUserId"), Index("ownerUserId", "isBlocked")]
)
data class ContactEntity(
    val ownerUserId: Int,
    val peerUserId: Int,
    val login: String,
    val name: String,
    val isOnline: Boolean,
    val lastSeen: String?,
    val hasUnread: Boolean,
    val avatarRevision: Int,
    val isBlocked: Boolean,
    val updatedAtMs: Long = System.currentTimeMillis()
)
