/*
 * Implements SyncStateDao over a RoomDatabase with prepared SQLite statements. The insert adapter
 * built in init binds an entity into an INSERT OR REPLACE on sync_state, which upsert runs inside
 * a write transaction. get binds the key to a SELECT, maps the first row if there is one and
 * closes the statement.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ConvertSecondaryConstructorToPrimary", "ClassName", "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName")
public class SyncStateDao_Impl(
  __db: RoomDatabase,
) : SyncStateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncStateEntity: EntityInsertAdapter<SyncStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncStateEntity = object : EntityInsertAdapter<SyncStateEntity>() {
      // OR REPLACE deletes any row with the same stateKey before inserting, so upsert does not
      // fail on a duplicate key.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_state` (`stateKey`,`stateValue`,`updatedAtMs`) VALUES (?,?,?)"

      // Placeholders are 1-based and follow the column order in the query. A null stateValue is
      // bound as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
        statement.bindText(1, entity.stateKey)
        val _tmpStateValue: String? = entity.stateValue
        if (_tmpStateValue == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpStateValue)
        }
        statement.bindLong(3, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs as a write, not read-only, inside a transaction.
   */
  public override suspend fun upsert(state: SyncStateEntity): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfSyncStateEntity.insert(_connection, state)
  }

  public override suspend fun get(key: String): SyncStateEntity? {
    val _sql: String = "SELECT * FROM sync_state WHERE stateKey = ? LIMIT 1"
    // Runs read-only, outside a transaction. getColumnIndexOrThrow throws if the result lacks a
    // column. LIMIT 1 reads at most one row, and no match yields null. The finally block closes
    // the statement even when binding or reading throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, key)
        val _columnIndexOfStateKey: Int = getColumnIndexOrThrow(_stmt, "stateKey")
        val _columnIndexOfStateValue: Int = getColumnIndexOrThrow(_stmt, "stateValue")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: SyncStateEntity?
        if (_stmt.step()) {
          val _tmpStateKey: String
          _tmpStateKey = _stmt.getText(_columnIndexOfStateKey)
          val _tmpStateValue: String?
          if (_stmt.isNull(_columnIndexOfStateValue)) {
            _tmpStateValue = null
          } else {
            _tmpStateValue = _stmt.getText(_columnIndexOfStateValue)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = SyncStateEntity(_tmpStateKey,_tmpStateValue,_tmpUpdatedAtMs)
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
