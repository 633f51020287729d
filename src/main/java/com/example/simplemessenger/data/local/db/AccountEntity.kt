/*
 * Holds one row per user, keyed by userId. updatedAtMs defaults to the construction time, so copy
 * keeps the old value unless a new one is passed.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey
    val userId: Int,
    val login: String,
    val name: String,
    val accessToken: String?,
    val createdAt: String?,
    val avatarRevision: Int,
    val isCurrent: Boolean,
    val updatedAtMs: Long = System.currentTimeMillis()
)
