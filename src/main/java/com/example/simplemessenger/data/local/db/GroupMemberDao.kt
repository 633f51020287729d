package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupMemberDao {
    /**
     * The owner comes first, then members by status, and within a status by name.
     */
    @Query("SELECT * FROM group_members WHERE ownerUserId = :ownerUserId AND groupId = :groupId ORDER BY isOwner DESC, status ASC, COALESCE(name, '') COLLATE NOCASE ASC")
    fun observeMembers(ownerUserId: Int, groupId: Int): Flow<List<GroupMemberEntity>>

    /**
     * Only members whose status is 'active', by userId; invited, banned and departed rows are left out.
     */
    @Query("SELECT * FROM group_members WHERE ownerUserId = :ownerUserId AND groupId = :groupId AND status = 'active' ORDER BY userId ASC")
    suspend fun listActiveMembers(ownerUserId: Int, groupId: Int): List<GroupMemberEntity>

    /**
     * A row with an existing primary key is replaced, not duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<GroupMemberEntity>)

    @Query("DELETE FROM group_members WHERE ownerUserId = :ownerUserId AND groupId = :groupId")
    suspend fun clearForGroup(ownerUserId: Int, groupId: Int)
}
