/*
 * Room DAO for message attachments grouped by owner and peer thread. Upserts insert rows or update
 * on primary-key conflict. `observeAttachments` emits a thread's attachments ordered by
 * `messageId` and re-emits on table changes. Deletes remove either a thread or one message's rows.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageAttachmentDao {

    @Upsert
    suspend fun upsertAll(items: List<MessageAttachmentEntity>)

    @Upsert
    suspend fun upsert(item: MessageAttachmentEntity)

    @Query(
        """
        SELECT *
        FROM message_attachments
        WHERE ownerUserId = :ownerUserId
          AND peerUserId = :peerUserId
        ORDER BY messageId ASC
        """
    )
    fun observeAttachments(
        ownerUserId: Int,
        peerUserId: Int
    ): Flow<List<MessageAttachmentEntity>>

    @Query("DELETE FROM message_attachments WHERE ownerUserId = :ownerUserId AND peerUserId = :peerUserId")
    suspend fun deleteThread(
        ownerUserId: Int,
        peerUserId: Int
    )

    /**
     * Matches on `messageId` alone, with no owner or peer condition.
     */
    @Query("DELETE FROM message_attachments WHERE messageId = :messageId")
    suspend fun deleteByMessageId(messageId: Int)
}
