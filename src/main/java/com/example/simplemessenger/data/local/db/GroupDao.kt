package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /**
     * The latest message first, groups without one last; then by name. SQLite NOCASE folds only
     * ASCII letters, so other scripts sort case-sensitively.
     */
    @Query("SELECT * FROM groups WHERE ownerUserId = :ownerUserId ORDER BY COALESCE(lastMessageAt, '') DESC, name COLLATE NOCASE ASC")
    fun observeGroups(ownerUserId: Int): Flow<List<GroupEntity>>

    /**
     * Matching on the owner as well means another owner's group id returns null.
     */
    @Query("SELECT * FROM groups WHERE ownerUserId = :ownerUserId AND groupId = :groupId LIMIT 1")
    suspend fun get(ownerUserId: Int, groupId: Int): GroupEntity?

    @Query("SELECT groupId FROM groups WHERE ownerUserId = :ownerUserId")
    suspend fun listIds(ownerUserId: Int): List<Int>

    @Upsert
    suspend fun upsert(item: GroupEntity)

    @Upsert
    suspend fun upsertAll(items: List<GroupEntity>)

    /**
     * Deletes only this owner's groups and leaves other owners' rows in place.
     */
    @Query("DELETE FROM groups WHERE ownerUserId = :ownerUserId")
    suspend fun clearForOwner(ownerUserId: Int)
}
