/*
 * Stores and reads message attachment rows. Every write goes through performSuspending on the
 * shared RoomDatabase. Upserts reuse one insert adapter that binds an entity field by field into
 * an INSERT OR REPLACE statement. observeAttachments wraps its query in a Flow tied to the
 * message_attachments table, so each upsert or delete here re-runs that query and emits a fresh
 * list. Because messageId alone is the key, upserting an existing messageId overwrites that row
 * even if it belonged to another thread.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL", "UNREACHABLE_CODE"])
internal class MessageAttachmentDao_Impl(
  __db: RoomDatabase,
) : MessageAttachmentDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll, so the insert query text is defined in
   * one place.
   */
  private val __insertAdapterOfMessageAttachmentEntity:
      EntityInsertAdapter<MessageAttachmentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageAttachmentEntity = object :
        EntityInsertAdapter<MessageAttachmentEntity>() {
      // OR REPLACE deletes any row whose messageId already exists and inserts the new one, so an
      // upsert never fails on a duplicate id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `message_attachments` (`messageId`,`ownerUserId`,`peerUserId`,`fileName`,`mimeType`,`kind`,`localPath`,`remotePath`,`status`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery, so index 4 is
      // fileName, 8 is remotePath and 10 is updatedAtMs. Reordering either side stores values in
      // the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: MessageAttachmentEntity) {
        statement.bindLong(1, entity.messageId.toLong())
        statement.bindLong(2, entity.ownerUserId.toLong())
        statement.bindLong(3, entity.peerUserId.toLong())
        // Nullable text fields must be bound with bindNull when absent, so each one branches. kind
        // and status are non-null and are bound directly.
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFileName)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMimeType)
        }
        statement.bindText(6, entity.kind)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalPath)
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRemotePath)
        }
        statement.bindText(9, entity.status)
        statement.bindLong(10, entity.updatedAtMs)
      }
    }
  }

  /**
   * The false and true flags ask for a writable connection inside a transaction. The call suspends
   * until the row is written.
   */
  public override suspend fun upsert(item: MessageAttachmentEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageAttachmentEntity.insert(_connection, item)
  }

  /**
   * All items are written in one transaction. If two entries share a messageId, only the later one
   * remains, and an empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<MessageAttachmentEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageAttachmentEntity.insert(_connection, items)
  }

  public override fun observeAttachments(ownerUserId: Int, peerUserId: Int):
      Flow<List<MessageAttachmentEntity>> {
    val _sql: String = "SELECT * FROM message_attachments WHERE ownerUserId = ? AND peerUserId = ? ORDER BY messageId ASC"
    // Re-runs the query and emits the full list each time message_attachments changes, in message
    // order.
    return createFlow(__db, false, arrayOf("message_attachments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a failed column lookup or step does not leave it
      // open.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        // Column positions are looked up by name on each run instead of being assumed from SELECT
        // *. The lookup throws if a column is missing.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<MessageAttachmentEntity> = mutableListOf()
        // step returns false after the last row, so a thread with no attachments emits an empty
        // list.
        while (_stmt.step()) {
          val _item: MessageAttachmentEntity
          val _tmpMessageId: Int
          // SQLite integers are read as Long and narrowed with toInt. Values written from Int
          // fields come back unchanged.
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          // Nullable columns are checked with isNull first, so SQL NULL becomes Kotlin null rather
          // than being read as text.
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = MessageAttachmentEntity(_tmpMessageId,_tmpOwnerUserId,_tmpPeerUserId,_tmpFileName,_tmpMimeType,_tmpKind,_tmpLocalPath,_tmpRemotePath,_tmpStatus,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears only attachment rows for the pair. The messages table is not touched here.
   */
  public override suspend fun deleteThread(ownerUserId: Int, peerUserId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM message_attachments WHERE ownerUserId = ? AND peerUserId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ownerUserId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, peerUserId.toLong())
      // A single step runs the DELETE, and matching zero rows is not an error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * There is no owner or peer condition, which is consistent with messageId being the sole primary
   * key.
   */
  public override suspend fun deleteByMessageId(messageId: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM message_attachments WHERE messageId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, messageId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to Int, Long or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
