/*
 * Stores one draft text per owner and peer pair; updatedAtMs defaults to when the object is built.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "drafts",
    primaryKeys = ["ownerUserId", "peerUserId"],
    indices = [Index("ownerUserId")]
)
data class DraftEntity(
    val ownerUserId: Int,
    val peerUserId: Int,
    val text: String,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
