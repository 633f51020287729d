/*
 * Row type for `inbox_notifications`, keyed by string `id`; the two indexes match the DAO's
 * queries by owner sorted by `createdAtMs` and by owner with a `read` filter.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "inbox_notifications",
    indices = [Index("ownerUserId", "createdAtMs"), Index("ownerUserId", "read")]
)
data class InboxNotificationEntity(
    @PrimaryKey val id: String,
    val ownerUserId: Int,
    val fromUserId: Int,
    val fromName: String,
    val title: String,
    val body: String,
    val createdAtMs: Long,
    val read: Boolean,
    val kind: String = "peer_message",
    val targetGroupId: Int? = null
)
