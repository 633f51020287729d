/*
 * Stores, streams and deletes group invites in the group_invites table of a Room database, with
 * every query scoped to one ownerUserId. The constructor keeps the database and builds a single
 * insert adapter, which upsertAll reuses for every write. observeInvites returns a Flow that runs
 * its query again after any change to group_invites, including writes from upsertAll and
 * clearForOwner. Both write methods run as suspending calls inside a write transaction.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class GroupInviteDao_Impl(
  __db: RoomDatabase,
) : GroupInviteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGroupInviteEntity: EntityInsertAdapter<GroupInviteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupInviteEntity = object : EntityInsertAdapter<GroupInviteEntity>() {
      // OR REPLACE means a row with the same (ownerUserId, inviteId) primary key is deleted and
      // written again, so upserting one invite twice leaves a single row holding the newer values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_invites` (`ownerUserId`,`inviteId`,`groupId`,`groupName`,`ownerId`,`inviterId`,`inviterName`,`createdAt`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 9 must match the column order in createQuery, and Int ids are widened
      // to Long because SQLite integers are bound as Long.
      protected override fun bind(statement: SQLiteStatement, entity: GroupInviteEntity) {
        statement.bindLong(1, entity.ownerUserId.toLong())
        statement.bindText(2, entity.inviteId)
        statement.bindLong(3, entity.groupId.toLong())
        statement.bindText(4, entity.groupName)
        statement.bindLong(5, entity.ownerId.toLong())
        statement.bindLong(6, entity.inviterId.toLong())
        // The nullable columns are bound as SQL NULL explicitly rather than skipped, because a
        // reused statement could otherwise keep a value from the previous entity.
        val _tmpInviterName: String? = entity.inviterName
        if (_tmpInviterName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpInviterName)
        }
        val _tmpCreatedAt: String? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCreatedAt)
        }
        statement.bindLong(9, entity.updatedAtMs)
      }
    }
  }

  /**
   * The whole list is written in one transaction, and an empty list writes no rows.
   */
  public override suspend fun upsertAll(items: List<GroupInviteEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupInviteEntity.insert(_connection, items)
  }

  public override fun observeInvites(ownerUserId: Int): Flow<List<GroupInviteEntity>> = createFlow(__db, false, arrayOf("group_invites"), { _connection ->
    val _sql: String = "SELECT * FROM group_invites WHERE ownerUserId = ? ORDER BY COALESCE(createdAt, '') DESC, inviteId DESC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ownerUserId.toLong())
      // Column positions are looked up by name once per query run instead of once per row, and a
      // missing column throws.
      val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
      val _columnIndexOfInviteId: Int = getColumnIndexOrThrow(_stmt, "inviteId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
      val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
      val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
      val _columnIndexOfInviterId: Int = getColumnIndexOrThrow(_stmt, "inviterId")
      val _columnIndexOfInviterName: Int = getColumnIndexOrThrow(_stmt, "inviterName")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
      val _result: MutableList<GroupInviteEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: GroupInviteEntity
        val _tmpOwnerUserId: Int
        // The stored Long is narrowed back to Int, mirroring how bind widened it.
        _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
        val _tmpInviteId: String
        _tmpInviteId = _stmt.getText(_columnIndexOfInviteId)
        val _tmpGroupId: Int
        _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
        val _tmpGroupName: String
        _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
        val _tmpOwnerId: Int
        _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId).toInt()
        val _tmpInviterId: Int
        _tmpInviterId = _stmt.getLong(_columnIndexOfInviterId).toInt()
        val _tmpInviterName: String?
        if (_stmt.isNull(_columnIndexOfInviterName)) {
          _tmpInviterName = null
        } else {
          _tmpInviterName = _stmt.getText(_columnIndexOfInviterName)
        }
        val _tmpCreatedAt: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmpCreatedAt = null
        } else {
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        }
        val _tmpUpdatedAtMs: Long
        _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
        // The arguments are positional and must follow the declaration order of GroupInviteEntity.
        _item = GroupInviteEntity(_tmpOwnerUserId,_tmpInviteId,_tmpGroupId,_tmpGroupName,_tmpOwnerId,_tmpInviterId,_tmpInviterName,_tmpCreatedAt,_tmpUpdatedAtMs)
        _result.add(_item)
      }
      _result
    }
  })

  /**
   * Removes every invite stored for one owner, and an owner with no rows deletes nothing. Active
   * observeInvites flows then emit again.
   */
  public override suspend fun clearForOwner(ownerUserId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_invites WHERE ownerUserId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ownerUserId.toLong())
      // One step runs the DELETE, which returns no rows.
      _stmt.step()
    }
  }

  /**
   * No type converters are needed because every column maps to an Int, Long or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
