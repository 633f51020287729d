/*
 * Reads and writes named feature flags in feature_flags, either as live flows or as one-shot
 * suspend calls.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FeatureFlagDao {
	/**
	 * Emits the full table again after any change to it.
	 */
	@Query("SELECT * FROM feature_flags")
	fun observeAll(): Flow<List<FeatureFlagEntity>>

	/**
	 * Emits null while no flag has this name.
	 */
	@Query("SELECT * FROM feature_flags WHERE name = :name LIMIT 1")
	fun observeFlag(name: String): Flow<FeatureFlagEntity?>

	@Query("SELECT * FROM feature_flags WHERE name = :name LIMIT 1")
	suspend fun getFlag(name: String): FeatureFlagEntity?

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun upsert(flag: FeatureFlagEntity)

	/**
	 * REPLACE overwrites each existing row whose primary key conflicts with an incoming flag.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun upsertAll(flags: List<FeatureFlagEntity>)
}
