package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The key is the pair, so the same groupId is cached once per local account. updatedAtMs defaults
 * to the time the object is built, not the time it is written.
 */
@Entity(
    tableName = "groups",
    primaryKeys = ["ownerUserId", "groupId"],
    indices = [
        Index("ownerUserId"),
        Index("ownerUserId", "lastMessageAt")
    ]
)
data class GroupEntity(
    val ownerUserId: Int,
    val groupId: Int,
    val name: String,
    val joinCode: String,
    val ownerId: Int,
    val memberCount: Int,
    val lastMessagePreview: String?,
    val lastMessageAt: String?,
    val myRole: String,
    val canWrite: Boolean,
    val allCanWrite: Boolean,
    val updatedAtMs: Long = System.currentTimeMillis()
)
