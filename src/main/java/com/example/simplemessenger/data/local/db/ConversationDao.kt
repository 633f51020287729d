/*
 * Declares the conversation list queries: a replacing batch upsert, a Flow of one owner's
 * unblocked conversations, and a delete of all of that owner's rows.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ConversationEntity>)

    /**
     * Rows with a non-empty lastMessageAt come first, with the highest text value first; ties are
     * then settled by title ignoring case and finally by peerUserId.
     */
    @Query(
        """
        SELECT * FROM conversations
        WHERE ownerUserId = :ownerUserId AND isBlocked = 0
        ORDER BY
            CASE WHEN lastMessageAt IS NULL OR lastMessageAt = '' THEN 0 ELSE 1 END DESC,
            lastMessageAt DESC,
            title COLLATE NOCASE ASC,
            peerUserId ASC
        """
    )
    fun observeVisibleConversations(ownerUserId: Int): Flow<List<ConversationEntity>>

    @Query("DELETE FROM conversations WHERE ownerUserId = :ownerUserId")
    suspend fun clearForOwner(ownerUserId: Int)
}
