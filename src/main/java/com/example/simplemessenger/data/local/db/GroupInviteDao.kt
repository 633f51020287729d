package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupInviteDao {
    @Upsert
    suspend fun upsertAll(items: List<GroupInviteEntity>)

    /**
     * Newest first by createdAt text; invites without createdAt come last.
     */
    @Query("SELECT * FROM group_invites WHERE ownerUserId = :ownerUserId ORDER BY COALESCE(createdAt, '') DESC, inviteId DESC")
    fun observeInvites(ownerUserId: Int): Flow<List<GroupInviteEntity>>

    /**
     * Deletes only this owner's invites.
     */
    @Query("DELETE FROM group_invites WHERE ownerUserId = :ownerUserId")
    suspend fun clearForOwner(ownerUserId: Int)
}
