/*
 * Clears a conversation with a peer, both locally and on the server. It fetches the full message
 * list first, deletes cached attachment files for those messages, then clears the local message
 * cache and chat thread. Only after that does it ask the server to delete the conversation, so
 * local data is already gone even when the call returns false. Cached files are matched by a
 * "<messageId>_" name prefix in the "attachments" and "attachments_plain" cache directories.
 */
package com.example.simplemessenger.data

import android.content.Context
import com.example.simplemessenger.SimpleMessengerApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Удаление кэша вложений и диалога с собеседником. */
object PeerConversationCleaner {

    private fun deleteCachedAttachmentsForMessages(context: Context, msgs: List<MessageDto>) {
        // If "attachments" is not a directory the method returns at once, so "attachments_plain"
        // is left untouched too.
        val dir = File(context.cacheDir, "attachments").takeIf { it.isDirectory } ?: return
        msgs.forEach { m ->
            if (!m.has_attachment) return@forEach
            // Rebuilds the exact cached name: message 42 with file_name "my photo.jpg" maps to
            // "42_my_photo.jpg", and a null name becomes "42_file".
            val safe = (m.file_name ?: "file").replace(Regex("[^a-zA-Z0-9._-]"), "_").take(120)
            File(dir, "${m.id}_$safe").delete()
            // The prefix sweep also removes files for the same message whose suffix differs from
            // the rebuilt name; "4_" does not match "42_".
            dir.listFiles()?.filter { it.name.startsWith("${m.id}_") }?.forEach { it.delete() }
            File(context.cacheDir, "attachments_plain").listFiles()?.filter {
                it.name.startsWith("${m.id}_")
            }?.forEach { it.delete() }
        }
    }

    private fun deleteCachedAttachmentsByIds(context: Context, messageIds: Collection<Int>) {
        // Same early return as above: without "attachments", the plain directory is not swept.
        val dir = File(context.cacheDir, "attachments").takeIf { it.isDirectory } ?: return
        messageIds.forEach { id ->
            dir.listFiles()?.filter { it.name.startsWith("${id}_") }?.forEach { it.delete() }
            File(context.cacheDir, "attachments_plain").listFiles()?.filter {
                it.name.startsWith("${id}_")
            }?.forEach { it.delete() }
        }
    }

    /**
     * Удаляет все сообщения с peerId у текущего пользователя и чистит кэш.
     * @return true при успехе
     */
    suspend fun clearAll(context: Context, ownerId: Int, peerId: Int): Boolean = withContext(Dispatchers.IO) {
        // Non-positive ids return false before any network or cache work.
        if (ownerId <= 0 || peerId <= 0) return@withContext false
        val all = try {
            ApiClient.api.getMessages(ownerId, peerId, 0)
        } catch (_: Exception) {
            // A failed fetch gives an empty list, so local clearing still runs but no per-message
            // attachment files are deleted.
            emptyList()
        }
        deleteCachedAttachmentsForMessages(context, all)
        ChatMessagesCache.clear(context, ownerId, peerId)
        // Failures here are swallowed so the server deletion still runs.
        runCatching { SimpleMessengerApp.instance.appContainer.clearChatThreadUseCase(ownerId, peerId) }
        try {
            val response = ApiClient.api.clearMessagesWithPeer(peerId)
            // An unsuccessful response returns false even though local cache was already cleared
            // above.
            if (!response.success) return@withContext false
            // A null id list skips the second sweep; the ids cover messages the first fetch may
            // have missed.
            response.deleted_message_ids?.let { ids ->
                deleteCachedAttachmentsByIds(context, ids)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
