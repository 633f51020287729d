/*
 * Defines one group_members row per owner, group and user key, indexed for owner-and-group lookups
 * with or without status.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Локальная копия списка участников группы и их статуса прав.
 */
@Entity(
    tableName = "group_members",
    primaryKeys = ["ownerUserId", "groupId", "userId"],
    indices = [Index("ownerUserId", "groupId"), Index("ownerUserId", "groupId", "status")],
)
/**
 * updatedAtMs takes the current wall-clock time only when omitted; rows read back keep their
 * stored value.
 */
data class GroupMemberEntity(
    val ownerUserId: Int,
    val groupId: Int,
    val userId: Int,
    val name: String?,
    val login: String?,
    val avatarRevision: Int,
    val status: String,
    val canWrite: Boolean,
    val invitedBy: Int?,
    val invitedAt: String?,
    val respondedAt: String?,
    val bannedAt: String?,
    val isOwner: Boolean,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
