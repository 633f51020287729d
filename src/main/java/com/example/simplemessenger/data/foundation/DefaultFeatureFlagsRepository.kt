/*
 * Stores named boolean feature flags with the source that set them, and reads them once or as a
 * flow. A flag with no stored row reads as disabled, so the five defaults read as off until
 * bootstrapDefaults has stored them.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.FeatureFlagEntity
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.FeatureFlagsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultFeatureFlagsRepository(private val database: MessengerDatabase) : FeatureFlagsRepository {
    /**
     * The DAO emits null when no row exists, and that becomes false, matching isEnabled.
     */
    override fun observeFlag(name: String): Flow<Boolean> =
        database.featureFlagDao().observeFlag(name).map { it?.enabled ?: false }

    override suspend fun isEnabled(name: String): Boolean =
        database.featureFlagDao().getFlag(name)?.enabled ?: false

    override suspend fun setEnabled(name: String, enabled: Boolean, source: String) {
        database.featureFlagDao().upsert(FeatureFlagEntity(name, enabled, source))
    }

    override suspend fun bootstrapDefaults() {
        val defaults = listOf(
            FeatureFlagEntity("room_chat_enabled", true, "bootstrap"),
            FeatureFlagEntity("new_realtime_enabled", true, "bootstrap"),
            FeatureFlagEntity("media_queue_enabled", true, "bootstrap"),
            FeatureFlagEntity("drafts_enabled", true, "bootstrap"),
            FeatureFlagEntity("groups_enabled", true, "bootstrap")
        )
        // Flags already stored keep their current values; only missing ones get the default.
        val merged = defaults.map { defaultFlag -> database.featureFlagDao().getFlag(defaultFlag.name) ?: defaultFlag }
        // The merged list holds each stored flag unchanged, so a stored drafts_enabled=false keeps
        // its value and source, while absent flags are inserted as true from bootstrap.
        database.featureFlagDao().upsertAll(merged)
    }
}
