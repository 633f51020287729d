/*
 * Implements GroupDao over Room's SQLite connection API, storing GroupEntity rows in the `groups`
 * table scoped by ownerUserId. Both upsert methods share one insert adapter that binds the entity
 * fields to positional parameters of an INSERT OR REPLACE statement, so a row that conflicts on a
 * key is replaced rather than rejected. Each read prepares a statement, binds the ids, looks up
 * column indexes by name, steps through the rows to rebuild GroupEntity objects, and closes the
 * statement in a finally block. observeGroups wraps its query in a Flow that reruns whenever
 * writes such as upsert or clearForOwner invalidate the `groups` table.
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

@Suppress("UNCHECKED_CAST")
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and shared by upsert and upsertAll; the parameter order in bind must
   * match the column list in createQuery, or values land in the wrong columns.
   */
  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `groups` (`ownerUserId`,`groupId`,`name`,`joinCode`,`ownerId`,`memberCount`,`lastMessagePreview`,`lastMessageAt`,`myRole`,`canWrite`,`allCanWrite`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list in createQuery. Int fields are
      // widened to Long because SQLite binds every integer as 64-bit.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindLong(1, entity.ownerUserId.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.joinCode)
        statement.bindLong(5, entity.ownerId.toLong())
        statement.bindLong(6, entity.memberCount.toLong())
        // Nullable text needs an explicit bindNull because bindText takes only a non-null String;
        // the same holds for lastMessageAt below.
        val _tmpLastMessagePreview: String? = entity.lastMessagePreview
        if (_tmpLastMessagePreview == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastMessagePreview)
        }
        val _tmpLastMessageAt: String? = entity.lastMessageAt
        if (_tmpLastMessageAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastMessageAt)
        }
        statement.bindText(9, entity.myRole)
        // Booleans are stored as 0 or 1, and the read paths turn any nonzero value back into true.
        val _tmp: Int = if (entity.canWrite) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.allCanWrite) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindLong(12, entity.updatedAtMs)
      }
    }
  }

  /**
   * The flags make this a write (not read-only) inside a transaction, so the whole list commits
   * together and a failure partway rolls back every row of the batch.
   */
  public override suspend fun upsertAll(items: List<GroupEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, items)
  }

  public override suspend fun upsert(item: GroupEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, item)
  }

  /**
   * Groups with no lastMessageAt are coalesced to the empty string, which sorts lowest, so they
   * fall after every group that has a message. Because lastMessageAt is text, DESC compares it
   * lexicographically, not as a parsed time. Ties are broken by name, and NOCASE folds only ASCII
   * letters.
   */
  public override fun observeGroups(ownerUserId: Int): Flow<List<GroupEntity>> {
    val _sql: String =
        "SELECT * FROM `groups` WHERE ownerUserId = ? ORDER BY COALESCE(lastMessageAt, '') DESC, name COLLATE NOCASE ASC"
    // Invalidation is tracked per table, not per owner, so a write for any owner re-runs this
    // query and emits a fresh list.
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // Indexes are resolved by name because the query uses SELECT *. getColumnIndexOrThrow
        // throws if a column is absent, for example when the table schema and the entity disagree.
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfJoinCode: Int = getColumnIndexOrThrow(_stmt, "joinCode")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
            "lastMessagePreview")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfCanWrite: Int = getColumnIndexOrThrow(_stmt, "canWrite")
        val _columnIndexOfAllCanWrite: Int = getColumnIndexOrThrow(_stmt, "allCanWrite")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpOwnerUserId: Int
          // toInt keeps only the low 32 bits of the stored Long. Values written through the
          // adapter came from Int fields, so they round-trip unchanged.
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpJoinCode: String
          _tmpJoinCode = _stmt.getText(_columnIndexOfJoinCode)
          val _tmpOwnerId: Int
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId).toInt()
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpLastMessagePreview: String?
          if (_stmt.isNull(_columnIndexOfLastMessagePreview)) {
            _tmpLastMessagePreview = null
          } else {
            _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
          }
          val _tmpLastMessageAt: String?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
          }
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpCanWrite: Boolean
          _tmpCanWrite = _stmt.getLong(_columnIndexOfCanWrite).toInt() != 0
          val _tmpAllCanWrite: Boolean
          _tmpAllCanWrite = _stmt.getLong(_columnIndexOfAllCanWrite).toInt() != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              GroupEntity(_tmpOwnerUserId,_tmpGroupId,_tmpName,_tmpJoinCode,_tmpOwnerId,_tmpMemberCount,_tmpLastMessagePreview,_tmpLastMessageAt,_tmpMyRole,_tmpCanWrite,_tmpAllCanWrite,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block releases the statement even when step or row mapping throws, so each
        // emission leaves no open statement on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Runs read-only without a transaction. Returns the row matching both ids, or null when none
   * exists.
   */
  public override suspend fun get(ownerUserId: Int, groupId: Int): GroupEntity? {
    val _sql: String = "SELECT * FROM `groups` WHERE ownerUserId = ? AND groupId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // The second placeholder takes groupId, matching the order of the ? markers in the WHERE
        // clause.
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfJoinCode: Int = getColumnIndexOrThrow(_stmt, "joinCode")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
            "lastMessagePreview")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfCanWrite: Int = getColumnIndexOrThrow(_stmt, "canWrite")
        val _columnIndexOfAllCanWrite: Int = getColumnIndexOrThrow(_stmt, "allCanWrite")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpJoinCode: String
          _tmpJoinCode = _stmt.getText(_columnIndexOfJoinCode)
          val _tmpOwnerId: Int
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId).toInt()
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpLastMessagePreview: String?
          if (_stmt.isNull(_columnIndexOfLastMessagePreview)) {
            _tmpLastMessagePreview = null
          } else {
            _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
          }
          val _tmpLastMessageAt: String?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
          }
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpCanWrite: Boolean
          _tmpCanWrite = _stmt.getLong(_columnIndexOfCanWrite).toInt() != 0
          val _tmpAllCanWrite: Boolean
          _tmpAllCanWrite = _stmt.getLong(_columnIndexOfAllCanWrite).toInt() != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result =
              GroupEntity(_tmpOwnerUserId,_tmpGroupId,_tmpName,_tmpJoinCode,_tmpOwnerId,_tmpMemberCount,_tmpLastMessagePreview,_tmpLastMessageAt,_tmpMyRole,_tmpCanWrite,_tmpAllCanWrite,_tmpUpdatedAtMs)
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
   * Only groupId is selected, so the value is read from column 0 without a name lookup. With no
   * ORDER BY, the order of the returned ids is whatever SQLite produces.
   */
  public override suspend fun listIds(ownerUserId: Int): List<Int> {
    val _sql: String = "SELECT groupId FROM `groups` WHERE ownerUserId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The delete runs as a write inside a transaction. Matching zero rows is not an error. The
   * change invalidates `groups`, so observeGroups flows re-query.
   */
  public override suspend fun clearForOwner(ownerUserId: Int): Unit {
    val _sql: String = "DELETE FROM `groups` WHERE ownerUserId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // A single step executes the DELETE; its result is ignored because the statement returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a SQLite integer or text type, so no
     * TypeConverter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
