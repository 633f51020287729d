/*
 * Defines one message_attachments row, keyed by messageId alone, with an index on owner and peer
 * for per-thread queries and deletes.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
  tableName = "message_attachments",
  indices = [Index("ownerUserId", "peerUserId")]
)
data class MessageAttachmentEntity(
  @PrimaryKey val messageId: Int,
  val ownerUserId: Int,
  val peerUserId: Int,
  val fileName: String?,
  val mimeType: String?,
  val kind: String,
  val localPath: String?,
  val remotePath: String?,
  val status: String,
  val updatedAtMs: Long = System.currentTimeMillis(),
)
