/*
 * Declares the Room queries for cached group messages. Every query is scoped by the pair
 * ownerUserId and groupId, so each owner's threads stay separate. Writes go through upsertAll and
 * clearThread. Reads return rows ordered by messageId ascending, either once through list or as a
 * Flow that emits again when the table changes.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupMessageDao {

    /**
     * REPLACE means a row with the same ownerUserId, groupId and messageId overwrites the cached
     * copy instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<GroupMessageEntity>)

    @Query(
        "SELECT * FROM group_messages " +
        "WHERE ownerUserId = :ownerUserId AND groupId = :groupId " +
        "ORDER BY messageId ASC"
    )
    fun observeGroupMessages(ownerUserId: Int, groupId: Int): Flow<List<GroupMessageEntity>>

    @Query(
        "SELECT * FROM group_messages " +
        "WHERE ownerUserId = :ownerUserId AND groupId = :groupId " +
        "ORDER BY messageId ASC"
    )
    suspend fun list(ownerUserId: Int, groupId: Int): List<GroupMessageEntity>

    /** Highest message id cached for this group, or null if thread is empty. */
    @Query(
        "SELECT MAX(messageId) FROM group_messages " +
        "WHERE ownerUserId = :ownerUserId AND groupId = :groupId"
    )
    suspend fun maxMessageId(ownerUserId: Int, groupId: Int): Int?

    @Query(
        "DELETE FROM group_messages " +
        "WHERE ownerUserId = :ownerUserId AND groupId = :groupId"
    )
    suspend fun clearThread(ownerUserId: Int, groupId: Int)
}
