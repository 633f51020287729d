/*
 * Defines one group_invites row per invite per local owner account, and the composite key lets the
 * same inviteId exist under different owners. The (ownerUserId, createdAt) index matches the owner
 * filter and the created-at ordering in observeInvites, and updatedAtMs defaults to the clock at
 * construction.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "group_invites",
    primaryKeys = ["ownerUserId", "inviteId"],
    indices = [Index("ownerUserId"), Index("ownerUserId", "createdAt")]
)
data class GroupInviteEntity(
    @ColumnInfo(name = "ownerUserId") val ownerUserId: Int,
    @ColumnInfo(name = "inviteId") val inviteId: String,
    @ColumnInfo(name = "groupId") val groupId: Int,
    @ColumnInfo(name = "groupName") val groupName: String,
    @ColumnInfo(name = "ownerId") val ownerId: Int,
    @ColumnInfo(name = "inviterId") val inviterId: Int,
    @ColumnInfo(name = "inviterName") val inviterName: String?,
    @ColumnInfo(name = "createdAt") val createdAt: String?,
    @ColumnInfo(name = "updatedAtMs") val updatedAtMs: Long = System.currentTimeMillis()
)
