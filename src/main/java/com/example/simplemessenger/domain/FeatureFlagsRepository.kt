/*
 * Feature flag storage covers seeding defaults, reading a flag once or as a stream, and setting
 * it.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface FeatureFlagsRepository {
    suspend fun bootstrapDefaults()
    fun observeFlag(name: String): Flow<Boolean>
    suspend fun isEnabled(name: String): Boolean
    /**
     * When no source is given, writes are labelled local_override.
     */
    suspend fun setEnabled(name: String, enabled: Boolean, source: String = "local_override")
}
