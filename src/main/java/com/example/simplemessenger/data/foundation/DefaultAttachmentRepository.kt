/*
 * Keeps in-memory upload and download queues as StateFlows that observers collect; enqueue calls
 * append a queued item, and the finish calls mark every item whose localPath matches as done. Each
 * change replaces the whole list through update, so collectors receive a new snapshot, and nothing
 * is persisted or removed from the lists.
 */
package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.domain.AttachmentRepository
import com.example.simplemessenger.domain.MediaQueueItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DefaultAttachmentRepository : AttachmentRepository {
        private val uploads = MutableStateFlow<List<MediaQueueItem>>(emptyList())
        private val downloads = MutableStateFlow<List<MediaQueueItem>>(emptyList())

        override fun observeUploads(): Flow<List<MediaQueueItem>> = uploads
        override fun observeDownloads(): Flow<List<MediaQueueItem>> = downloads

        override suspend fun enqueueUpload(ownerUserId: Int, peerUserId: Int, fileName: String?, localPath: String?) {
            // The key is built from localPath, or from the current time in milliseconds when the
            // path is null, for example upload:/tmp/a.jpg.
            val item = MediaQueueItem(
                    key = "upload:${localPath ?: System.currentTimeMillis()}",
                    ownerUserId = ownerUserId,
                    peerUserId = peerUserId,
                    fileName = fileName,
                    localPath = localPath,
                    direction = "upload",
                    status = "queued",
            )
            // Assigns a new list because StateFlow emits only when the value differs from the
            // current one; update retries when another call changed the list meanwhile.
            uploads.update { it + item }
        }

        /**
         * Matches by localPath equality, so a null argument marks every item enqueued without a
         * path as done, and finished items stay in the list.
         */
        override suspend fun markUploadFinished(localPath: String?) {
            uploads.update { items ->
                items.map { if (it.localPath == localPath) it.copy(status = "done") else it }
            }
        }

        /**
         * Mirrors enqueueUpload but appends to the download queue with a download: key prefix.
         */
        override suspend fun enqueueDownload(ownerUserId: Int, peerUserId: Int, fileName: String?, localPath: String?) {
            val item = MediaQueueItem(
                    key = "download:${localPath ?: System.currentTimeMillis()}",
                    ownerUserId = ownerUserId,
                    peerUserId = peerUserId,
                    fileName = fileName,
                    localPath = localPath,
                    direction = "download",
                    status = "queued",
            )
            downloads.update { it + item }
        }

        override suspend fun markDownloadFinished(localPath: String?) {
            downloads.update { items ->
                items.map { if (it.localPath == localPath) it.copy(status = "done") else it }
            }
        }
    }
