/*
 * Keeps each owner/peer chat thread in a Room database and mirrors it into a legacy data source.
 * Reads come only from the database, as a Flow mapped to domain messages. Writes change the
 * message and attachment tables first, then rewrite the legacy copy from the given messages or
 * from the database. A thread with no local rows can be seeded from the legacy source. Legacy
 * writes after chunk merges are throttled per pair through a map shared by every instance.
 */
package com.example.simplemessenger.data.foundation

import androidx.room.withTransaction
import com.example.simplemessenger.data.local.db.DraftEntity
import com.example.simplemessenger.data.local.db.MessageEntity
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.ChatMessage
import com.example.simplemessenger.domain.ChatRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultChatRepository(
    private val database: MessengerDatabase,
    private val legacy: LegacyFoundationDataSource
) : ChatRepository {
    override fun observeMessages(ownerUserId: Int, peerUserId: Int): Flow<List<ChatMessage>> {
        return database.messageDao().observeThread(ownerUserId, peerUserId)
            .map { entities -> entities.map(MessageEntity::toDomain) }
    }

    override suspend fun bootstrapThreadFromLegacy(ownerUserId: Int, peerUserId: Int) {
        // Legacy data is used only when the local thread is empty, so any local row blocks the
        // bootstrap.
        val hasLocalMessages = database.messageDao().countInThread(ownerUserId, peerUserId) > 0
        if (hasLocalMessages) return

        val legacyMessages = legacy.loadLegacyThread(ownerUserId, peerUserId)
        if (legacyMessages.isEmpty()) return

        val normalized = legacyMessages.map { it.toDomain() }
        replaceThreadSnapshot(
            ownerUserId = ownerUserId,
            peerUserId = peerUserId,
            messages = normalized
        )
    }

    override suspend fun replaceThreadSnapshot(
        ownerUserId: Int,
        peerUserId: Int,
        messages: List<ChatMessage>
    ) {
        val messageEntities = messages.map { it.toEntity(ownerUserId, peerUserId) }
        val attachmentEntities = messages.mapNotNull { it.toAttachmentEntity(ownerUserId, peerUserId) }
        // Both deletes and both inserts share one transaction, so observers of observeThread see
        // the old thread or the new one, never a mix. A failure rolls back to the old rows.
        database.withTransaction {
            database.messageDao().deleteThread(ownerUserId, peerUserId)
            database.messageAttachmentDao().deleteThread(ownerUserId, peerUserId)
            if (messageEntities.isNotEmpty()) {
                database.messageDao().upsertAll(messageEntities)
            }
            if (attachmentEntities.isNotEmpty()) {
                database.messageAttachmentDao().upsertAll(attachmentEntities)
            }
        }
        // This runs after the transaction commits, so if it fails the database has still been
        // replaced.
        legacy.saveLegacyThread(ownerUserId, peerUserId, messages.map(ChatMessage::toLegacyDto))
    }

    override suspend fun mergeThreadChunk(
        ownerUserId: Int,
        peerUserId: Int,
        messages: List<ChatMessage>
    ) {
        if (messages.isEmpty()) return
        val messageEntities = messages.map { it.toEntity(ownerUserId, peerUserId) }
        val attachmentEntities = messages.mapNotNull { it.toAttachmentEntity(ownerUserId, peerUserId) }
        // This merge upserts without deleting, so thread rows missing from the chunk stay. No
        // transaction joins the two upserts.
        database.messageDao().upsertAll(messageEntities)
        if (attachmentEntities.isNotEmpty()) {
            database.messageAttachmentDao().upsertAll(attachmentEntities)
        }
        // The legacy copy is rebuilt from the whole stored thread, not the chunk. Merges at 0 ms
        // and 1,000 ms write it only once. One at 3,000 ms writes again, since 3,000 - 0 ≥ 2,500.
        // A skipped write is not retried by this method.
        if (shouldPersistLegacyThread(ownerUserId, peerUserId)) {
            legacy.saveLegacyThread(
                ownerUserId = ownerUserId,
                peerUserId = peerUserId,
                messages = database.messageDao()
                    .getThread(ownerUserId, peerUserId)
                    .map { it.toDomain().toLegacyDto() }
            )
        }
    }

    override suspend fun deleteMessage(ownerUserId: Int, peerUserId: Int, messageId: Int) {
        database.withTransaction {
            database.messageDao().deleteMessage(ownerUserId, peerUserId, messageId)
            // Attachments are matched by message id alone, not by owner or peer.
            database.messageAttachmentDao().deleteByMessageId(messageId)
        }
        // The thread is read back after the commit, so the legacy copy mirrors what the database
        // now holds.
        val remaining = database.messageDao().getThread(ownerUserId, peerUserId).map { it.toDomain() }
        legacy.saveLegacyThread(ownerUserId, peerUserId, remaining.map(ChatMessage::toLegacyDto))
    }

    override suspend fun clearThread(ownerUserId: Int, peerUserId: Int) {
        database.withTransaction {
            database.messageDao().deleteThread(ownerUserId, peerUserId)
            database.messageAttachmentDao().deleteThread(ownerUserId, peerUserId)
        }
        legacy.clearLegacyThread(ownerUserId, peerUserId)
    }

    override suspend fun saveDraft(ownerUserId: Int, peerUserId: Int, text: String) {
        database.draftDao().upsert(DraftEntity(ownerUserId = ownerUserId, peerUserId = peerUserId, text = text))
    }

    override suspend fun getDraft(ownerUserId: Int, peerUserId: Int): String {
        // A missing draft row yields an empty string, not null.
        return database.draftDao().getDraft(ownerUserId, peerUserId)?.text.orEmpty()
    }

    // Throttles legacy thread writes per owner/peer pair.
    private fun shouldPersistLegacyThread(ownerUserId: Int, peerUserId: Int): Boolean {
        // The key keeps order, so owner 3 with peer 7 ("3:7") and owner 7 with peer 3 ("7:3") are
        // throttled separately.
        val key = "$ownerUserId:$peerUserId"
        val now = System.currentTimeMillis()
        val prev = lastLegacySave[key]
        if (prev != null && now - prev < LEGACY_THREAD_SAVE_THROTTLE_MS) return false
        lastLegacySave[key] = now
        return true
    }

    companion object {
        private const val LEGACY_THREAD_SAVE_THROTTLE_MS = 2_500L
        /**
         * Being in the companion object, these timestamps are shared by all repository instances
         * in the process.
         */
        private val lastLegacySave = ConcurrentHashMap<String, Long>()
    }
}
