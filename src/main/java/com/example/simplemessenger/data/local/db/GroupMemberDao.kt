package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupMemberDao {
    /**
     * Higher role values come first. Within a role, the earliest joinedAt comes first, and userId
     * breaks ties.
     */
    @Query("SELECT * FROM group_members WHERE ownerUserId = :ownerUserId AND groupId = :groupId ORDER BY role DESC, joinedAt ASC, userId ASC")
    fun observeMembers(ownerUserId: Int, groupId: Int): Flow<List<GroupMemberEntity>>

    /**
     * Returns every row for the owner and group, with no further filter and no guaranteed order.
     */
    @Query("SELECT * FROM group_members WHERE ownerUserId = :ownerUserId AND groupId = :groupId")
    suspend fun listActiveMembers(ownerUserId: Int, groupId: Int): List<GroupMemberEntity>

    /**
     * A row with an existing primary key is replaced, not duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<GroupMemberEntity>)

    @Query("DELETE FROM group_members WHERE ownerUserId = :ownerUserId AND groupId = :groupId")
    suspend fun clearForGroup(ownerUserId: Int, groupId: Int)
}
