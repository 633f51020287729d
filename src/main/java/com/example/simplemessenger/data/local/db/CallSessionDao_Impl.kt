/*
 * Stores and reads call session rows in the call_sessions table through the RoomDatabase passed
 * in, converting between CallSessionEntity objects and table rows. upsert binds all fourteen
 * columns into an INSERT OR REPLACE, so a session with an existing callId overwrites the old row,
 * and clear deletes a row by callId. Both readers run the same single-row SELECT. getCall runs it
 * once as a suspending read. observeCall wraps it in a Flow that runs again after writes to
 * call_sessions, so collectors see each upsert and clear. Each reader rebuilds the entity column
 * by column, turning SQL NULL into Kotlin null and 0/1 integers into booleans.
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

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName",
    "REDUNDANT_PROJECTION", "CanBeVal", "EmptyFunctionBlock",
    "EmptyClassBlock", "UnnecessaryVariable", "unused")
/**
 * Keeps one RoomDatabase for every query and one insert adapter, built once in init and reused by
 * each upsert.
 */
class CallSessionDao_Impl(
    __db: RoomDatabase,
) : CallSessionDao {
  private val db: RoomDatabase

  /**
   * Supplies the upsert SQL and binds an entity's properties to its placeholders on whatever
   * connection upsert passes in.
   */
  private val __insertAdapterOfCallSessionEntity: EntityInsertAdapter<CallSessionEntity>
  init {
    this.db = __db
    this.__insertAdapterOfCallSessionEntity = object : EntityInsertAdapter<CallSessionEntity>() {
      // callId is the primary key, so inserting a session whose callId already exists replaces the
      // old row instead of failing. The order of the column list fixes placeholder positions 1 to
      // 14, which bind relies on.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `call_sessions` (`callId`,`ownerUserId`,`peerUserId`,`peerDisplayName`,`callerUserId`,`calleeUserId`,`isCaller`,`isVideo`,`status`,`acceptedAt`,`connectedAt`,`endedAt`,`endReason`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and must follow the column order in createQuery; shifting
      // one index would write a value into the wrong column.
      protected override fun bind(statement: SQLiteStatement, entity: CallSessionEntity) {
        statement.bindLong(1, entity.callId.toLong())
        statement.bindLong(2, entity.ownerUserId.toLong())
        statement.bindLong(3, entity.peerUserId.toLong())
        // Each nullable text column binds SQL NULL explicitly when the property is null and binds
        // text otherwise.
        val _tmpPeerDisplayName: String? = entity.peerDisplayName
        if (_tmpPeerDisplayName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPeerDisplayName)
        }
        statement.bindLong(5, entity.callerUserId.toLong())
        statement.bindLong(6, entity.calleeUserId.toLong())
        // SQLite has no boolean type, so each flag is stored as an integer: true becomes 1 and
        // false becomes 0.
        val _tmp: Int = if (entity.isCaller) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.isVideo) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindText(9, entity.status)
        val _tmpAcceptedAt: String? = entity.acceptedAt
        if (_tmpAcceptedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAcceptedAt)
        }
        val _tmpConnectedAt: String? = entity.connectedAt
        if (_tmpConnectedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpConnectedAt)
        }
        val _tmpEndedAt: String? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpEndedAt)
        }
        val _tmpEndReason: String? = entity.endReason
        if (_tmpEndReason == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpEndReason)
        }
        // The value is written exactly as the entity holds it. If the caller left the default, it
        // is the time the entity object was constructed, not the time of this write.
        statement.bindLong(14, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction. The adapter prepares, binds and executes
   * the insert on the connection it receives.
   */
  public override suspend fun upsert(session: CallSessionEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfCallSessionEntity.insert(_connection, session)
  }

  /**
   * The Flow emits the matching row, or null if there is none. It runs the query again after any
   * write to call_sessions, including writes to other callIds.
   */
  public override fun observeCall(callId: Int): Flow<CallSessionEntity?> {
    // callId is the primary key, so at most one row can match; LIMIT 1 does not change the result.
    val _sql: String = "SELECT * FROM call_sessions WHERE callId = ? LIMIT 1"
    return createFlow(db, false, arrayOf("call_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, callId.toLong())
        // Columns are looked up by name rather than by position, so the mapping does not depend on
        // the table's column order. Any missing column throws before rows are read.
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfCallerUserId: Int = getColumnIndexOrThrow(_stmt, "callerUserId")
        val _columnIndexOfCalleeUserId: Int = getColumnIndexOrThrow(_stmt, "calleeUserId")
        val _columnIndexOfIsCaller: Int = getColumnIndexOrThrow(_stmt, "isCaller")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAcceptedAt: Int = getColumnIndexOrThrow(_stmt, "acceptedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEndReason: Int = getColumnIndexOrThrow(_stmt, "endReason")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: CallSessionEntity?
        if (_stmt.step()) {
          val _tmpCallId: Int
          // Integer columns are read as Long and narrowed to Int, the type that the matching
          // properties were bound from.
          _tmpCallId = _stmt.getLong(_columnIndexOfCallId).toInt()
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpPeerDisplayName: String?
          if (_stmt.isNull(_columnIndexOfPeerDisplayName)) {
            _tmpPeerDisplayName = null
          } else {
            _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          }
          val _tmpCallerUserId: Int
          _tmpCallerUserId = _stmt.getLong(_columnIndexOfCallerUserId).toInt()
          val _tmpCalleeUserId: Int
          _tmpCalleeUserId = _stmt.getLong(_columnIndexOfCalleeUserId).toInt()
          val _tmpIsCaller: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCaller).toInt()
          // Any non-zero integer reads as true. A stored 1 gives true and a stored 0 gives false.
          _tmpIsCaller = _tmp != 0
          val _tmpIsVideo: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp_1 != 0
          val _tmpStatus: String
          // status is non-null in the entity, so it is read without the isNull check used for the
          // optional columns.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAcceptedAt: String?
          if (_stmt.isNull(_columnIndexOfAcceptedAt)) {
            _tmpAcceptedAt = null
          } else {
            _tmpAcceptedAt = _stmt.getText(_columnIndexOfAcceptedAt)
          }
          val _tmpConnectedAt: String?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getText(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: String?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getText(_columnIndexOfEndedAt)
          }
          val _tmpEndReason: String?
          if (_stmt.isNull(_columnIndexOfEndReason)) {
            _tmpEndReason = null
          } else {
            _tmpEndReason = _stmt.getText(_columnIndexOfEndReason)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // Arguments are passed by position in the order the constructor declares them, so any
          // reordering of the entity's properties must be matched here.
          _result = CallSessionEntity(_tmpCallId,_tmpOwnerUserId,_tmpPeerUserId,_tmpPeerDisplayName,_tmpCallerUserId,_tmpCalleeUserId,_tmpIsCaller,_tmpIsVideo,_tmpStatus,_tmpAcceptedAt,_tmpConnectedAt,_tmpEndedAt,_tmpEndReason,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing the statement in finally releases it even if binding, column lookup or reading
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs once, read-only and outside a transaction. It uses the same query and row mapping as
   * observeCall and returns null for an unknown callId.
   */
  public override suspend fun getCall(callId: Int): CallSessionEntity? {
    val _sql: String = "SELECT * FROM call_sessions WHERE callId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, callId.toLong())
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfCallerUserId: Int = getColumnIndexOrThrow(_stmt, "callerUserId")
        val _columnIndexOfCalleeUserId: Int = getColumnIndexOrThrow(_stmt, "calleeUserId")
        val _columnIndexOfIsCaller: Int = getColumnIndexOrThrow(_stmt, "isCaller")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAcceptedAt: Int = getColumnIndexOrThrow(_stmt, "acceptedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEndReason: Int = getColumnIndexOrThrow(_stmt, "endReason")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: CallSessionEntity?
        if (_stmt.step()) {
          val _tmpCallId: Int
          _tmpCallId = _stmt.getLong(_columnIndexOfCallId).toInt()
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpPeerDisplayName: String?
          if (_stmt.isNull(_columnIndexOfPeerDisplayName)) {
            _tmpPeerDisplayName = null
          } else {
            _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          }
          val _tmpCallerUserId: Int
          _tmpCallerUserId = _stmt.getLong(_columnIndexOfCallerUserId).toInt()
          val _tmpCalleeUserId: Int
          _tmpCalleeUserId = _stmt.getLong(_columnIndexOfCalleeUserId).toInt()
          val _tmpIsCaller: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCaller).toInt()
          _tmpIsCaller = _tmp != 0
          val _tmpIsVideo: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp_1 != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAcceptedAt: String?
          if (_stmt.isNull(_columnIndexOfAcceptedAt)) {
            _tmpAcceptedAt = null
          } else {
            _tmpAcceptedAt = _stmt.getText(_columnIndexOfAcceptedAt)
          }
          val _tmpConnectedAt: String?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getText(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: String?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getText(_columnIndexOfEndedAt)
          }
          val _tmpEndReason: String?
          if (_stmt.isNull(_columnIndexOfEndReason)) {
            _tmpEndReason = null
          } else {
            _tmpEndReason = _stmt.getText(_columnIndexOfEndReason)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = CallSessionEntity(_tmpCallId,_tmpOwnerUserId,_tmpPeerUserId,_tmpPeerDisplayName,_tmpCallerUserId,_tmpCalleeUserId,_tmpIsCaller,_tmpIsVideo,_tmpStatus,_tmpAcceptedAt,_tmpConnectedAt,_tmpEndedAt,_tmpEndReason,_tmpUpdatedAtMs)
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
   * Runs as a write inside a transaction. A callId with no row deletes nothing and does not throw.
   * Collectors of observeCall for that id then receive null.
   */
  public override suspend fun clear(callId: Int): Unit {
    val _sql: String = "DELETE FROM call_sessions WHERE callId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, callId.toLong())
        // A DELETE returns no rows, so one step runs the statement and nothing is read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to Int, Long, Boolean or String, none of which needs a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
