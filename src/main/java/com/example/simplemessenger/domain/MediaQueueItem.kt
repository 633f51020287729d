/*
 * One media queue entry between an owner and a peer, where fileName and localPath are nullable and
 * direction and status are plain strings.
 */
package com.example.simplemessenger.domain

data class MediaQueueItem(
    val key: String,
    val ownerUserId: Int,
    val peerUserId: Int,
    val fileName: String?,
    val localPath: String?,
    val direction: String,
    val status: String
)
