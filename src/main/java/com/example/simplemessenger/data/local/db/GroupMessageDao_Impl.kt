/*
 * Implements GroupMessageDao on a RoomDatabase using prepared SQLite statements. Writes go through
 * one EntityInsertAdapter whose INSERT OR REPLACE binds each entity field by position. Reads
 * prepare the SELECT, bind the owner id and group id at positions 1 and 2, look up column indices
 * by name and map each row back into a GroupMessageEntity. Every statement is closed in a finally
 * block, so an exception while binding or stepping still releases it. The suspending calls run
 * through performSuspending, while observeGroupMessages wraps the same query in createFlow, keyed
 * on the group_messages table.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class GroupMessageDao_Impl(
  __db: RoomDatabase,
) : GroupMessageDao {
  /**
   * Database that every call runs against. It is set once in init and shared by the insert adapter
   * and all queries.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the INSERT OR REPLACE that upsertAll uses. It is created once in init and
   * reused for every call.
   */
  private val __insertAdapterOfGroupMessageEntity: EntityInsertAdapter<GroupMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupMessageEntity = object : EntityInsertAdapter<GroupMessageEntity>() {
      // The column list order must match the bind positions below, where ownerUserId is 1 and
      // updatedAtMs is 11. Adding a column means changing both together.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_messages` (`ownerUserId`,`groupId`,`messageId`,`fromUserId`,`fromName`,`text`,`fileName`,`fileSize`,`hasAttachment`,`createdAt`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // The nullable fields fromName, fileName and fileSize bind SQL NULL when absent. The
      // non-null fields text and createdAt are always bound as text.
      protected override fun bind(statement: SQLiteStatement, entity: GroupMessageEntity) {
        statement.bindLong(1, entity.ownerUserId.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindLong(3, entity.messageId.toLong())
        statement.bindLong(4, entity.fromUserId.toLong())
        val _tmpFromName: String? = entity.fromName
        if (_tmpFromName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpFromName)
        }
        statement.bindText(6, entity.text)
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFileName)
        }
        val _tmpFileSize: Double? = entity.fileSize
        if (_tmpFileSize == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpFileSize)
        }
        // SQLite has no boolean column type, so hasAttachment is stored as 1 or 0. The read side
        // turns it back into a Boolean by testing for nonzero.
        val _tmp: Int = if (entity.hasAttachment) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAtMs)
      }
    }
  }

  /**
   * The flags false and true mean the call is not read-only and runs inside a transaction, so all
   * items in the list are written together.
   */
  public override suspend fun upsertAll(items: List<GroupMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMessageEntity.insert(_connection, items)
  }

  /**
   * createFlow runs the query again whenever group_messages is invalidated and emits the new list.
   * The false flag means the query does not run inside a transaction.
   */
  public override fun observeGroupMessages(ownerUserId: Int, groupId: Int): Flow<List<GroupMessageEntity>> {
    val _sql: String = "SELECT * FROM group_messages WHERE ownerUserId = ? AND groupId = ? ORDER BY messageId ASC"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        // Indices are looked up by column name rather than assumed from the SELECT * order.
        // getColumnIndexOrThrow fails if the result lacks a column.
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
        val _columnIndexOfFromName: Int = getColumnIndexOrThrow(_stmt, "fromName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfHasAttachment: Int = getColumnIndexOrThrow(_stmt, "hasAttachment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpOwnerUserId: Int
          // SQLite returns integers as Long, so each id is narrowed to the entity's Int field.
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpMessageId: Int
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpFromUserId: Int
          _tmpFromUserId = _stmt.getLong(_columnIndexOfFromUserId).toInt()
          val _tmpFromName: String?
          if (_stmt.isNull(_columnIndexOfFromName)) {
            _tmpFromName = null
          } else {
            _tmpFromName = _stmt.getText(_columnIndexOfFromName)
          }
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Double?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getDouble(_columnIndexOfFileSize)
          }
          val _tmpHasAttachment: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasAttachment).toInt()
          // Any nonzero stored value maps to true. For example, 1 gives true and 0 gives false.
          _tmpHasAttachment = _tmp != 0
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = GroupMessageEntity(_tmpOwnerUserId,_tmpGroupId,_tmpMessageId,_tmpFromUserId,_tmpFromName,_tmpText,_tmpFileName,_tmpFileSize,_tmpHasAttachment,_tmpCreatedAt,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        // When no rows match, the loop never runs and an empty list is returned.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as observeGroupMessages but runs only once. The flags true and false
   * make it a read-only call outside a transaction.
   */
  public override suspend fun list(ownerUserId: Int, groupId: Int): List<GroupMessageEntity> {
    val _sql: String = "SELECT * FROM group_messages WHERE ownerUserId = ? AND groupId = ? ORDER BY messageId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
        val _columnIndexOfFromName: Int = getColumnIndexOrThrow(_stmt, "fromName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfHasAttachment: Int = getColumnIndexOrThrow(_stmt, "hasAttachment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpMessageId: Int
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId).toInt()
          val _tmpFromUserId: Int
          _tmpFromUserId = _stmt.getLong(_columnIndexOfFromUserId).toInt()
          val _tmpFromName: String?
          if (_stmt.isNull(_columnIndexOfFromName)) {
            _tmpFromName = null
          } else {
            _tmpFromName = _stmt.getText(_columnIndexOfFromName)
          }
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Double?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getDouble(_columnIndexOfFileSize)
          }
          val _tmpHasAttachment: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasAttachment).toInt()
          _tmpHasAttachment = _tmp != 0
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = GroupMessageEntity(_tmpOwnerUserId,_tmpGroupId,_tmpMessageId,_tmpFromUserId,_tmpFromName,_tmpText,_tmpFileName,_tmpFileSize,_tmpHasAttachment,_tmpCreatedAt,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun maxMessageId(ownerUserId: Int, groupId: Int): Int? {
    val _sql: String = "SELECT MAX(messageId) FROM group_messages WHERE ownerUserId = ? AND groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // Column 0 is the only column that MAX(messageId) returns.
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row for this owner and group in a single statement. A pair with no rows simply
   * deletes nothing.
   */
  public override suspend fun clearThread(ownerUserId: Int, groupId: Int): Unit {
    val _sql: String = "DELETE FROM group_messages WHERE ownerUserId = ? AND groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        // The DELETE produces no result rows, so the value that step() returns is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, because every field binds directly as a long, a double or text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
