/*
 * Stores one flag per name. If source or updatedAtMs is omitted, it defaults, and the time is
 * taken when the object is created.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "feature_flags")
data class FeatureFlagEntity(
    @PrimaryKey val name: String,
    val enabled: Boolean,
    val source: String = "local_default",
    val updatedAtMs: Long = System.currentTimeMillis()
)
