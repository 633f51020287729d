/*
 * Declares queues of media uploads and downloads: callers enqueue items by owner, peer, file name
 * and local path, watch each queue as a flow, and mark items finished by local path.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface AttachmentRepository {
    fun observeUploads(): Flow<List<MediaQueueItem>>
    fun observeDownloads(): Flow<List<MediaQueueItem>>

    suspend fun enqueueUpload(
        ownerUserId: Int,
        peerUserId: Int,
        fileName: String?,
        localPath: String?
    )

    suspend fun enqueueDownload(
        ownerUserId: Int,
        peerUserId: Int,
        fileName: String?,
        localPath: String?
    )

    suspend fun markUploadFinished(localPath: String?)
    suspend fun markDownloadFinished(localPath: String?)
}
