/*
 * Room-backed implementation of the inbox notification DAO for the `inbox_notifications` table,
 * where every query and update is filtered by `ownerUserId`. Both upsert methods go through one
 * insert adapter built in `init`, which maps an entity's ten fields to the statement's positional
 * parameters. All reads map rows back with the same column-by-column decoding. `observeInbox`
 * returns a Flow that re-runs its query whenever Room reports a change to the table. `listInbox`,
 * `count` and `unreadCount` run once on a read-only connection, while the writes run inside a
 * transaction.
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

@Suppress("ClassName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
internal class InboxNotificationDao_Impl(
  __db: RoomDatabase,
) : InboxNotificationDao {
  /**
   * Database handle shared by every method; it supplies connections to `performSuspending` and
   * `createFlow`.
   */
  private val __db: RoomDatabase

  /**
   * Single prepared-insert helper reused by `upsert` and `upsertAll`, so both share the same SQL
   * and bind order.
   */
  private val __insertAdapterOfInboxNotificationEntity: EntityInsertAdapter<InboxNotificationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfInboxNotificationEntity = object :
        EntityInsertAdapter<InboxNotificationEntity>() {
      // OR REPLACE makes a row whose `id` already exists get replaced as a whole, so an upsert
      // overwrites every column, including `read`.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `inbox_notifications` (`id`,`ownerUserId`,`fromUserId`,`fromName`,`title`,`body`,`createdAtMs`,`read`,`kind`,`targetGroupId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Parameter indices 1..10 must follow the column order in `createQuery`; adding or
      // reordering a field means changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: InboxNotificationEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.ownerUserId.toLong())
        statement.bindLong(3, entity.fromUserId.toLong())
        statement.bindText(4, entity.fromName)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.body)
        statement.bindLong(7, entity.createdAtMs)
        // SQLite has no boolean type, so `read` is stored as 1 or 0; reads treat any nonzero value
        // as true.
        val _tmp: Int = if (entity.read) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.kind)
        // A null `targetGroupId` is bound as SQL NULL rather than 0, which lets reads distinguish
        // "no group" via `isNull`.
        val _tmpTargetGroupId: Int? = entity.targetGroupId
        if (_tmpTargetGroupId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpTargetGroupId.toLong())
        }
      }
    }
  }

  /**
   * Writes one entity inside a write transaction; an existing row with the same id is replaced.
   */
  public override suspend fun upsert(item: InboxNotificationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInboxNotificationEntity.insert(_connection, item)
  }

  /**
   * Inserts the list in order within one transaction. An empty list writes nothing, and for
   * duplicate ids in the list the later item wins.
   */
  public override suspend fun upsertAll(items: List<InboxNotificationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInboxNotificationEntity.insert(_connection, items)
  }

  /**
   * Builds a cold Flow of this owner's notifications, newest first.
   */
  public override fun observeInbox(ownerUserId: Int): Flow<List<InboxNotificationEntity>> {
    // `trimMargin` keeps the surrounding blank lines and indentation, which SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM inbox_notifications
        |        WHERE ownerUserId = ?
        |        ORDER BY createdAtMs DESC
        |        
        """.trimMargin()
    // Registering `inbox_notifications` as the observed table makes any write through this DAO,
    // such as `upsert`, `markAllRead` or `clear`, trigger a fresh query and emission.
    return createFlow(__db, false, arrayOf("inbox_notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // With SELECT * the column order is not fixed here, so each column is looked up by name; a
        // missing column throws instead of reading the wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
        val _columnIndexOfFromName: Int = getColumnIndexOrThrow(_stmt, "fromName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetGroupId: Int = getColumnIndexOrThrow(_stmt, "targetGroupId")
        val _result: MutableList<InboxNotificationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxNotificationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: Int
          // Integers come back as Long and are narrowed to Int to match the entity's field type.
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpFromUserId: Int
          _tmpFromUserId = _stmt.getLong(_columnIndexOfFromUserId).toInt()
          val _tmpFromName: String
          _tmpFromName = _stmt.getText(_columnIndexOfFromName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          // For example, a stored 1 becomes true and a stored 0 becomes false.
          _tmpRead = _tmp != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTargetGroupId: Int?
          if (_stmt.isNull(_columnIndexOfTargetGroupId)) {
            _tmpTargetGroupId = null
          } else {
            _tmpTargetGroupId = _stmt.getLong(_columnIndexOfTargetGroupId).toInt()
          }
          _item = InboxNotificationEntity(_tmpId,_tmpOwnerUserId,_tmpFromUserId,_tmpFromName,_tmpTitle,_tmpBody,_tmpCreatedAtMs,_tmpRead,_tmpKind,_tmpTargetGroupId)
          _result.add(_item)
        }
        // Returns an empty list when the owner has no rows.
        _result
      } finally {
        // Closes the statement even if mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot with the same SQL and mapping as `observeInbox`, without change tracking.
   */
  public override suspend fun listInbox(ownerUserId: Int): List<InboxNotificationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM inbox_notifications
        |        WHERE ownerUserId = ?
        |        ORDER BY createdAtMs DESC
        |        
        """.trimMargin()
    // Runs on a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
        val _columnIndexOfFromName: Int = getColumnIndexOrThrow(_stmt, "fromName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetGroupId: Int = getColumnIndexOrThrow(_stmt, "targetGroupId")
        val _result: MutableList<InboxNotificationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxNotificationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpFromUserId: Int
          _tmpFromUserId = _stmt.getLong(_columnIndexOfFromUserId).toInt()
          val _tmpFromName: String
          _tmpFromName = _stmt.getText(_columnIndexOfFromName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTargetGroupId: Int?
          if (_stmt.isNull(_columnIndexOfTargetGroupId)) {
            _tmpTargetGroupId = null
          } else {
            _tmpTargetGroupId = _stmt.getLong(_columnIndexOfTargetGroupId).toInt()
          }
          _item = InboxNotificationEntity(_tmpId,_tmpOwnerUserId,_tmpFromUserId,_tmpFromName,_tmpTitle,_tmpBody,_tmpCreatedAtMs,_tmpRead,_tmpKind,_tmpTargetGroupId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the total number of notifications for this owner, read or not.
   */
  public override suspend fun count(ownerUserId: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM inbox_notifications WHERE ownerUserId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        val _result: Int
        // Falls back to 0 if the statement yields no row.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column, the COUNT(*) value.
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

  /**
   * Counts only rows stored with `read` = 0, that is, entities written with `read = false`.
   */
  public override suspend fun unreadCount(ownerUserId: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM inbox_notifications WHERE ownerUserId = ? AND read = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        val _result: Int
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

  /**
   * Sets every notification of this owner to read in one statement. Rows that are already read
   * stay at 1, and an owner with no rows is a no-op.
   */
  public override suspend fun markAllRead(ownerUserId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE inbox_notifications SET read = 1 WHERE ownerUserId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ownerUserId.toLong())
      // A single step executes the UPDATE; it returns no rows to read.
      _stmt.step()
    }
  }

  /**
   * Deletes only this owner's notifications; other owners' rows in the same table are untouched.
   */
  public override suspend fun clear(ownerUserId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM inbox_notifications WHERE ownerUserId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ownerUserId.toLong())
      _stmt.step()
    }
  }

  /**
   * The list is empty because every column is a String, Int, Long or Boolean, which Room stores
   * without converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
