/*
 * Reads and writes rows of the feature_flags table through Room. One insert adapter is built in
 * init and used by upsert and upsertAll, so both overwrite any row with the same name. observeAll
 * and observeFlag return Flows that run their query again whenever feature_flags changes. getFlag
 * runs the same single-row lookup once. Every read maps the stored integer enabled back to a
 * Boolean, where any non-zero value is true.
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
class FeatureFlagDao_Impl(
  __db: RoomDatabase,
) : FeatureFlagDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by both upsert methods, so the insert SQL and the binding order
   * are defined in one place.
   */
  private val __insertAdapterOfFeatureFlagEntity: EntityInsertAdapter<FeatureFlagEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFeatureFlagEntity = object : EntityInsertAdapter<FeatureFlagEntity>() {
      // On a primary-key clash on name, REPLACE removes the old row and inserts the new one, so a
      // second upsert of "dark_mode" leaves exactly one row holding the newer values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `feature_flags` (`name`,`enabled`,`source`,`updatedAtMs`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FeatureFlagEntity) {
        statement.bindText(1, entity.name)
        // The Boolean is stored as an integer, true as 1 and false as 0. The readers below rely on
        // this encoding.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.source)
        statement.bindLong(4, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (the false, true arguments).
   */
  public override suspend fun upsert(flag: FeatureFlagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeatureFlagEntity.insert(_connection, flag)
  }

  /**
   * The whole list is written in one transaction. When two entries share a name, the later one in
   * the list wins.
   */
  public override suspend fun upsertAll(flags: List<FeatureFlagEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeatureFlagEntity.insert(_connection, flags)
  }

  public override fun observeAll(): Flow<List<FeatureFlagEntity>> {
    // Without a COLLATE clause, names sort in binary order, so "Zeta" comes before "alpha".
    val _sql: String = "SELECT * FROM feature_flags ORDER BY name ASC"
    // Listing "feature_flags" makes the Flow query again and emit a fresh list after each change
    // to that table. An empty table emits an empty list.
    return createFlow(__db, false, arrayOf("feature_flags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved once per query, before the row loop. A missing column
        // throws here rather than producing wrong values.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<FeatureFlagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeatureFlagEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // A stored value of 2, or of 1, both read as true. Only 0 reads as false.
          _tmpEnabled = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = FeatureFlagEntity(_tmpName,_tmpEnabled,_tmpSource,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when reading a column throws.
        _stmt.close()
      }
    }
  }

  public override fun observeFlag(name: String): Flow<FeatureFlagEntity?> {
    // Because name is the primary key, at most one row can match. LIMIT 1 only stops the scan
    // early.
    val _sql: String = "SELECT * FROM feature_flags WHERE name = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("feature_flags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: FeatureFlagEntity?
        if (_stmt.step()) {
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = FeatureFlagEntity(_tmpName,_tmpEnabled,_tmpSource,_tmpUpdatedAtMs)
        } else {
          // When no flag has this name, the Flow emits null. Observers therefore also see a flag
          // being removed.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFlag(name: String): FeatureFlagEntity? {
    val _sql: String = "SELECT * FROM feature_flags WHERE name = ? LIMIT 1"
    // Runs once on a read-only connection without opening a transaction (the true, false
    // arguments).
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: FeatureFlagEntity?
        if (_stmt.step()) {
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = FeatureFlagEntity(_tmpName,_tmpEnabled,_tmpSource,_tmpUpdatedAtMs)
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
     * Returns an empty list because every column is a String, Boolean or Long, which need no
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
