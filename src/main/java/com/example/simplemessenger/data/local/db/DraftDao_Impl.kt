/*
 * Implements DraftDao on Room's connection API. A reused insert adapter writes whole rows. Both
 * reads prepare the same keyed SELECT, bind the two ids, and map at most one row into a
 * DraftEntity. Room reruns the flow read whenever the drafts table changes, while the suspend read
 * runs once. Each prepared statement is closed in a finally block, so it is released even when
 * mapping fails.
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

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class DraftDao_Impl(
  __db: RoomDatabase,
) : DraftDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDraftEntity: EntityInsertAdapter<DraftEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE deletes any row with the same ownerUserId and peerUserId before inserting,
    // which is how upsert overwrites a draft.
    this.__insertAdapterOfDraftEntity = object : EntityInsertAdapter<DraftEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `drafts` (`ownerUserId`,`peerUserId`,`text`,`updatedAtMs`) VALUES (?,?,?,?)"

      // Bind indices start at 1 and must follow the column order of the INSERT above. Ids are
      // widened from Int to Long for SQLite's 64-bit integers.
      protected override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
        statement.bindLong(1, entity.ownerUserId.toLong())
        statement.bindLong(2, entity.peerUserId.toLong())
        statement.bindText(3, entity.text)
        statement.bindLong(4, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true).
   */
  public override suspend fun upsert(draft: DraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDraftEntity.insert(_connection, draft)
  }

  public override fun observeDraft(ownerUserId: Int, peerUserId: Int): Flow<DraftEntity?> {
    val _sql: String = "SELECT * FROM drafts WHERE ownerUserId = ? AND peerUserId = ? LIMIT 1"
    // Observes the whole drafts table, so a write for any other owner or peer pair also reruns
    // this block and emits again.
    return createFlow(__db, false, arrayOf("drafts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        // Columns are found by name, and a missing column throws rather than reading the wrong
        // field.
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        // One step suffices because the key pair is the primary key, so at most one row matches;
        // no row gives null.
        val _result: DraftEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Int
          // The stored values came from Int, so toInt restores them unchanged.
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = DraftEntity(_tmpOwnerUserId,_tmpPeerUserId,_tmpText,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDraft(ownerUserId: Int, peerUserId: Int): DraftEntity? {
    val _sql: String = "SELECT * FROM drafts WHERE ownerUserId = ? AND peerUserId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, peerUserId.toLong())
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: DraftEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = DraftEntity(_tmpOwnerUserId,_tmpPeerUserId,_tmpText,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * DraftEntity has only Int, String and Long fields, so no converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
