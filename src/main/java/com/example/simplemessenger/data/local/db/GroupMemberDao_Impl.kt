/*
 * Reads and writes the group_members table for the GroupMemberDao contract through a RoomDatabase.
 * Writes go through one insert adapter that binds a GroupMemberEntity to fourteen positional
 * parameters, and the read methods map each result row back by looking up column positions by
 * name. observeMembers returns a Flow that reruns its query whenever group_members changes, while
 * listActiveMembers, upsertAll and clearForGroup are suspending one-shot calls. Each query here
 * filters on both ownerUserId and groupId, so rows of different owners or groups never mix in one
 * result.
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

/**
 * The constructor takes the database and builds the insert adapter once in init, so each instance
 * reuses one adapter for all upserts.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class GroupMemberDao_Impl(
  __db: RoomDatabase,
) : GroupMemberDao {
  /**
   * Used by every method; all statements are prepared on connections obtained from this database.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE text and the binding logic; the primary key on ownerUserId,
   * groupId and userId means a row with an existing key triple replaces the old row wholly,
   * including updatedAtMs.
   */
  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupMemberEntity = object : EntityInsertAdapter<GroupMemberEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_members` (`ownerUserId`,`groupId`,`userId`,`name`,`login`,`avatarRevision`,`status`,`canWrite`,`invitedBy`,`invitedAt`,`respondedAt`,`bannedAt`,`isOwner`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions must follow the column list in createQuery one to one, so a new entity
      // column needs both the list and these indices updated. Booleans are stored as 1 or 0, e.g.
      // canWrite true binds 1, and each nullable field binds SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        statement.bindLong(1, entity.ownerUserId.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindLong(3, entity.userId.toLong())
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpName)
        }
        val _tmpLogin: String? = entity.login
        if (_tmpLogin == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLogin)
        }
        statement.bindLong(6, entity.avatarRevision.toLong())
        // status is non-null and bound as text unchanged; the 'active' filter in listActiveMembers
        // compares against this exact string.
        statement.bindText(7, entity.status)
        val _tmp: Int = if (entity.canWrite) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpInvitedBy: Int? = entity.invitedBy
        if (_tmpInvitedBy == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpInvitedBy.toLong())
        }
        val _tmpInvitedAt: String? = entity.invitedAt
        if (_tmpInvitedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpInvitedAt)
        }
        val _tmpRespondedAt: String? = entity.respondedAt
        if (_tmpRespondedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRespondedAt)
        }
        val _tmpBannedAt: String? = entity.bannedAt
        if (_tmpBannedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpBannedAt)
        }
        val _tmp_1: Int = if (entity.isOwner) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        // updatedAtMs is written exactly as held by the entity, so an entity made with copy()
        // keeps its old timestamp unless a new one is set.
        statement.bindLong(14, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so the whole list lands together or, if a bind or insert
   * throws, none of it does. Items sharing a key within one list leave the last one written.
   */
  public override suspend fun upsertAll(items: List<GroupMemberEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, items)
  }

  public override fun observeMembers(ownerUserId: Int, groupId: Int): Flow<List<GroupMemberEntity>> {
    // Owners come first since isOwner 1 sorts before 0 under DESC, then status as plain text
    // ascending, then name ignoring case with a missing name treated as empty. For example names
    // null, "bob" and "Alice" with equal owner flag and status come out as null, "Alice", "bob".
    val _sql: String = "SELECT * FROM group_members WHERE ownerUserId = ? AND groupId = ? ORDER BY isOwner DESC, status ASC, COALESCE(name, '') COLLATE NOCASE ASC"
    // The Flow watches group_members as a whole, so a change to rows of any owner or group reruns
    // this query, not only changes to this pair.
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        // SELECT * gives no fixed column order, so each position is looked up by name; a missing
        // column throws before any row is read.
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfAvatarRevision: Int = getColumnIndexOrThrow(_stmt, "avatarRevision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCanWrite: Int = getColumnIndexOrThrow(_stmt, "canWrite")
        val _columnIndexOfInvitedBy: Int = getColumnIndexOrThrow(_stmt, "invitedBy")
        val _columnIndexOfInvitedAt: Int = getColumnIndexOrThrow(_stmt, "invitedAt")
        val _columnIndexOfRespondedAt: Int = getColumnIndexOrThrow(_stmt, "respondedAt")
        val _columnIndexOfBannedAt: Int = getColumnIndexOrThrow(_stmt, "bannedAt")
        val _columnIndexOfIsOwner: Int = getColumnIndexOrThrow(_stmt, "isOwner")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        // Each step advances one row; a pair with no members yields an empty list rather than
        // null.
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpOwnerUserId: Int
          // Integer columns are read as Long and narrowed to Int to match the entity fields.
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpLogin: String?
          if (_stmt.isNull(_columnIndexOfLogin)) {
            _tmpLogin = null
          } else {
            _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          }
          val _tmpAvatarRevision: Int
          _tmpAvatarRevision = _stmt.getLong(_columnIndexOfAvatarRevision).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCanWrite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanWrite).toInt()
          // Any nonzero stored value reads back as true, so both 1 and 2 give true.
          _tmpCanWrite = _tmp != 0
          val _tmpInvitedBy: Int?
          if (_stmt.isNull(_columnIndexOfInvitedBy)) {
            _tmpInvitedBy = null
          } else {
            _tmpInvitedBy = _stmt.getLong(_columnIndexOfInvitedBy).toInt()
          }
          val _tmpInvitedAt: String?
          if (_stmt.isNull(_columnIndexOfInvitedAt)) {
            _tmpInvitedAt = null
          } else {
            _tmpInvitedAt = _stmt.getText(_columnIndexOfInvitedAt)
          }
          val _tmpRespondedAt: String?
          if (_stmt.isNull(_columnIndexOfRespondedAt)) {
            _tmpRespondedAt = null
          } else {
            _tmpRespondedAt = _stmt.getText(_columnIndexOfRespondedAt)
          }
          val _tmpBannedAt: String?
          if (_stmt.isNull(_columnIndexOfBannedAt)) {
            _tmpBannedAt = null
          } else {
            _tmpBannedAt = _stmt.getText(_columnIndexOfBannedAt)
          }
          val _tmpIsOwner: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsOwner).toInt()
          _tmpIsOwner = _tmp_1 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = GroupMemberEntity(_tmpOwnerUserId,_tmpGroupId,_tmpUserId,_tmpName,_tmpLogin,_tmpAvatarRevision,_tmpStatus,_tmpCanWrite,_tmpInvitedBy,_tmpInvitedAt,_tmpRespondedAt,_tmpBannedAt,_tmpIsOwner,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs whether the read finishes or mapping a row throws, so each query run releases its
        // statement.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot read; unlike observeMembers it does not follow later changes. Only rows
   * whose status equals 'active' exactly are returned, ordered by userId ascending, so a group
   * with none yields an empty list.
   */
  public override suspend fun listActiveMembers(ownerUserId: Int, groupId: Int): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members WHERE ownerUserId = ? AND groupId = ? AND status = 'active' ORDER BY userId ASC"
    // Opened read-only and outside a transaction, matching a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfAvatarRevision: Int = getColumnIndexOrThrow(_stmt, "avatarRevision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCanWrite: Int = getColumnIndexOrThrow(_stmt, "canWrite")
        val _columnIndexOfInvitedBy: Int = getColumnIndexOrThrow(_stmt, "invitedBy")
        val _columnIndexOfInvitedAt: Int = getColumnIndexOrThrow(_stmt, "invitedAt")
        val _columnIndexOfRespondedAt: Int = getColumnIndexOrThrow(_stmt, "respondedAt")
        val _columnIndexOfBannedAt: Int = getColumnIndexOrThrow(_stmt, "bannedAt")
        val _columnIndexOfIsOwner: Int = getColumnIndexOrThrow(_stmt, "isOwner")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpLogin: String?
          if (_stmt.isNull(_columnIndexOfLogin)) {
            _tmpLogin = null
          } else {
            _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          }
          val _tmpAvatarRevision: Int
          _tmpAvatarRevision = _stmt.getLong(_columnIndexOfAvatarRevision).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCanWrite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanWrite).toInt()
          _tmpCanWrite = _tmp != 0
          val _tmpInvitedBy: Int?
          if (_stmt.isNull(_columnIndexOfInvitedBy)) {
            _tmpInvitedBy = null
          } else {
            _tmpInvitedBy = _stmt.getLong(_columnIndexOfInvitedBy).toInt()
          }
          val _tmpInvitedAt: String?
          if (_stmt.isNull(_columnIndexOfInvitedAt)) {
            _tmpInvitedAt = null
          } else {
            _tmpInvitedAt = _stmt.getText(_columnIndexOfInvitedAt)
          }
          val _tmpRespondedAt: String?
          if (_stmt.isNull(_columnIndexOfRespondedAt)) {
            _tmpRespondedAt = null
          } else {
            _tmpRespondedAt = _stmt.getText(_columnIndexOfRespondedAt)
          }
          val _tmpBannedAt: String?
          if (_stmt.isNull(_columnIndexOfBannedAt)) {
            _tmpBannedAt = null
          } else {
            _tmpBannedAt = _stmt.getText(_columnIndexOfBannedAt)
          }
          val _tmpIsOwner: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsOwner).toInt()
          _tmpIsOwner = _tmp_1 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = GroupMemberEntity(_tmpOwnerUserId,_tmpGroupId,_tmpUserId,_tmpName,_tmpLogin,_tmpAvatarRevision,_tmpStatus,_tmpCanWrite,_tmpInvitedBy,_tmpInvitedAt,_tmpRespondedAt,_tmpBannedAt,_tmpIsOwner,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every member row of this owner and group in a write transaction; rows of other groups
   * or other owners stay, and a pair with no rows is a no-op.
   */
  public override suspend fun clearForGroup(ownerUserId: Int, groupId: Int): Unit {
    val _sql: String = "DELETE FROM group_members WHERE ownerUserId = ? AND groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        // A single step executes the DELETE; the statement returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps to an Int, Long, Boolean or String handled
     * directly in the binding and reading code, so no type converter is required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
