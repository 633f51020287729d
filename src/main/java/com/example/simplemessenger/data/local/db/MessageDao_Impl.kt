/*
 * Stores and reads chat messages in the Room `messages` table, with each thread identified by an
 * owner user id and a peer user id. Writes go through a shared insert adapter, and each
 * `MessageEntity` field maps to its own column. Reads bind owner then peer, walk the result rows
 * and rebuild entities, sorted by messageId. observeThread gives a Flow that reruns the query
 * whenever the table changes, while the other methods run once through performSuspending. Every
 * prepared statement is closed in a finally block, so a failing query does not leak it.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * The one database handle shared by the adapter and every query; each call opens its connection
   * from this handle when it runs.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Because of OR REPLACE, inserting a messageId that already exists overwrites that whole row,
   * including isRead and updatedAtMs, rather than merging fields.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> = object :
      EntityInsertAdapter<MessageEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `messages` (`messageId`,`ownerUserId`,`peerUserId`,`fromUserId`,`toUserId`,`text`,`rawText`,`createdAt`,`fileName`,`fileSize`,`hasAttachment`,`isRead`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // The positions here must match the column order in createQuery: 1 is messageId through 13 is
    // updatedAtMs. Nullable fields are bound as SQL NULL rather than skipped, so their positions
    // do not shift.
    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      statement.bindLong(1, entity.messageId.toLong())
      statement.bindLong(2, entity.ownerUserId.toLong())
      statement.bindLong(3, entity.peerUserId.toLong())
      statement.bindLong(4, entity.fromUserId.toLong())
      statement.bindLong(5, entity.toUserId.toLong())
      statement.bindText(6, entity.text)
      val _tmpRawText: String? = entity.rawText
      if (_tmpRawText == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpRawText)
      }
      statement.bindText(8, entity.createdAt)
      val _tmpFileName: String? = entity.fileName
      if (_tmpFileName == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpFileName)
      }
      val _tmpFileSize: Long? = entity.fileSize
      if (_tmpFileSize == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpFileSize)
      }
      // Booleans are stored as integers, with true as 1 and false as 0; the read paths turn any
      // nonzero value back into true.
      val _tmp: Int = if (entity.hasAttachment) 1 else 0
      statement.bindLong(11, _tmp.toLong())
      val _tmp_1: Int = if (entity.isRead) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
      // This stores whatever timestamp the entity already carries; the time of the insert is not
      // stamped here.
      statement.bindLong(13, entity.updatedAtMs)
    }
  }

  /**
   * The flags mean writable and in one transaction, so the whole list commits together or not at
   * all. An empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<MessageEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfMessageEntity.insert(_connection, items)
    }
  }

  public override fun observeThread(ownerUserId: Int, peerUserId: Int): Flow<List<MessageEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE ownerUserId = ? AND peerUserId = ?
        |        ORDER BY messageId ASC
        |        
        """.trimMargin()
    // The Flow emits once at collection and again after any write to `messages`, including writes
    // to other threads, since only the table name is watched.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        // Column positions are looked up by name once per run. This throws if the table has lost a
        // column, rather than quietly reading the wrong slot.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
        val _columnIndexOfToUserId: Int = getColumnIndexOrThrow(_stmt, "toUserId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfHasAttachment: Int = getColumnIndexOrThrow(_stmt, "hasAttachment")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMessageId: Int
          // Ids are read as Long and narrowed with toInt, which keeps only the low 32 bits of any
          // value outside the Int range.
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpFromUserId: Int
          _tmpFromUserId = _stmt.getLong(_columnIndexOfFromUserId).toInt()
          val _tmpToUserId: Int
          _tmpToUserId = _stmt.getLong(_columnIndexOfToUserId).toInt()
          val _tmpText: String
          // No null check is made here or for createdAt, so these columns are expected to hold
          // text in every row.
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpHasAttachment: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasAttachment).toInt()
          // For example, a stored 1 or 2 both become true, and only 0 becomes false.
          _tmpHasAttachment = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              MessageEntity(_tmpMessageId,_tmpOwnerUserId,_tmpPeerUserId,_tmpFromUserId,_tmpToUserId,_tmpText,_tmpRawText,_tmpCreatedAt,_tmpFileName,_tmpFileSize,_tmpHasAttachment,_tmpIsRead,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        // With no matching rows this is an empty list, not null.
        _result
      } finally {
        // The close runs on both normal exit and exceptions, after the list has been fully built.
        _stmt.close()
      }
    }
  }

  public override suspend fun getThread(ownerUserId: Int, peerUserId: Int): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE ownerUserId = ? AND peerUserId = ?
        |        ORDER BY messageId ASC
        |        
        """.trimMargin()
    // This is the same query as observeThread, but it runs once: read-only, outside a transaction,
    // and returns a snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
        val _columnIndexOfToUserId: Int = getColumnIndexOrThrow(_stmt, "toUserId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfHasAttachment: Int = getColumnIndexOrThrow(_stmt, "hasAttachment")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMessageId: Int
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpFromUserId: Int
          _tmpFromUserId = _stmt.getLong(_columnIndexOfFromUserId).toInt()
          val _tmpToUserId: Int
          _tmpToUserId = _stmt.getLong(_columnIndexOfToUserId).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpHasAttachment: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasAttachment).toInt()
          _tmpHasAttachment = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              MessageEntity(_tmpMessageId,_tmpOwnerUserId,_tmpPeerUserId,_tmpFromUserId,_tmpToUserId,_tmpText,_tmpRawText,_tmpCreatedAt,_tmpFileName,_tmpFileSize,_tmpHasAttachment,_tmpIsRead,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countInThread(ownerUserId: Int, peerUserId: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE ownerUserId = ? AND peerUserId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        val _result: Int
        // COUNT(*) always yields one row, so the fallback of 0 only applies if stepping returns no
        // row at all.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteThread(ownerUserId: Int, peerUserId: Int) {
    val _sql: String = "DELETE FROM messages WHERE ownerUserId = ? AND peerUserId = ?"
    // A single step runs the delete. Removing zero rows, for example for an unknown thread, is not
    // an error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMessage(
    ownerUserId: Int,
    peerUserId: Int,
    messageId: Int,
  ) {
    // Matching the owner and peer as well as messageId means an id stored under another thread's
    // pair is left alone.
    val _sql: String =
        "DELETE FROM messages WHERE ownerUserId = ? AND peerUserId = ? AND messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, messageId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column is a primitive, a Boolean or a String, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
