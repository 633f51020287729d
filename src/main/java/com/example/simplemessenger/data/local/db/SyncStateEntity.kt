/*
 * Holds one keyed sync value. updatedAtMs defaults to the current time when the object is created.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val stateKey: String,
    val stateValue: String?,
    val updatedAtMs: Long = System.currentTimeMillis()
)
