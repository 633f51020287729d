/*
 * Reads and writes the single draft text kept for an owner and peer pair.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DraftDao {
	/**
	 * Emits the current draft, or null if none exists, and emits again after writes to the drafts
	 * table.
	 */
	@Query("SELECT * FROM drafts WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId LIMIT 1")
	fun observeDraft(ownerUserId: Int, peerUserId: Int): Flow<DraftEntity?>

	/**
	 * One-shot read of the same row; upsert overwrites any draft with the same key pair.
	 */
	@Query("SELECT * FROM drafts WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId LIMIT 1")
	suspend fun getDraft(ownerUserId: Int, peerUserId: Int): DraftEntity?

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun upsert(draft: DraftEntity)
}
