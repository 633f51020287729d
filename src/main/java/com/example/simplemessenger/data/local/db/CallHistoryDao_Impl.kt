/*
 * Stores and reads call history rows in the `call_history_entries` table through one Room database
 * handle. A single insert adapter, built in the init block, turns an entity into a twelve-column
 * INSERT OR REPLACE, and both upsert methods reuse it inside a write transaction. Reads come in
 * two forms: `observeHistory` and `observeMissedCount` return Flows that rerun their query
 * whenever the table changes, while `list` runs the history query once. Every read and delete is
 * scoped to one `ownerUserId`, and each statement prepared here is closed in a finally block.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class CallHistoryDao_Impl(
  __db: RoomDatabase,
) : CallHistoryDao {
  /**
   * The database that every write, query and Flow here runs against; it is assigned once in init
   * and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once and shared by `upsert` and `upsertAll`, so the SQL text and the binding order live
   * in one place.
   */
  private val __insertAdapterOfCallHistoryEntryEntity: EntityInsertAdapter<CallHistoryEntryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCallHistoryEntryEntity = object : EntityInsertAdapter<CallHistoryEntryEntity>() {
      // OR REPLACE means a row whose `callId` (the primary key) already exists is overwritten
      // whole rather than rejected, so saving a call again replaces its outcome and timestamps.
      // The twelve placeholders follow this column order, and `bind` must use the same positions.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `call_history_entries` (`callId`,`ownerUserId`,`peerUserId`,`peerDisplayName`,`direction`,`isVideo`,`outcome`,`startedAtMs`,`acceptedAtMs`,`connectedAtMs`,`endedAtMs`,`durationSeconds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallHistoryEntryEntity) {
        // The Int ids widen to Long because SQLite binds integers as 64-bit values.
        statement.bindLong(1, entity.callId.toLong())
        statement.bindLong(2, entity.ownerUserId.toLong())
        statement.bindLong(3, entity.peerUserId.toLong())
        // A null display name is bound as SQL NULL, not as empty text, so reads can return it as
        // null again.
        val _tmpPeerDisplayName: String? = entity.peerDisplayName
        if (_tmpPeerDisplayName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPeerDisplayName)
        }
        statement.bindText(5, entity.direction)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the read side treats
        // any non-zero value as true.
        val _tmp: Int = if (entity.isVideo) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.outcome)
        statement.bindLong(8, entity.startedAtMs)
        // Both `acceptedAtMs` and `connectedAtMs` are nullable and are bound as NULL when absent,
        // unlike `startedAtMs` and `endedAtMs`, which are always bound.
        val _tmpAcceptedAtMs: Long? = entity.acceptedAtMs
        if (_tmpAcceptedAtMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAcceptedAtMs)
        }
        val _tmpConnectedAtMs: Long? = entity.connectedAtMs
        if (_tmpConnectedAtMs == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpConnectedAtMs)
        }
        // `endedAtMs` is always set and is the key that both history queries sort on.
        statement.bindLong(11, entity.endedAtMs)
        statement.bindLong(12, entity.durationSeconds.toLong())
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the single insert happens inside a write
   * transaction.
   */
  public override suspend fun upsert(entry: CallHistoryEntryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallHistoryEntryEntity.insert(_connection, entry)
  }

  /**
   * The whole list is written in one transaction, so a failure partway through rolls back the
   * earlier rows in the batch; an empty list writes nothing.
   */
  public override suspend fun upsertAll(entries: List<CallHistoryEntryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallHistoryEntryEntity.insert(_connection, entries)
  }

  /**
   * `createFlow` is tied to `call_history_entries`, so the query runs when the Flow is collected
   * and again after every change to that table, emitting a fresh list each time.
   */
  public override fun observeHistory(ownerUserId: Int): Flow<List<CallHistoryEntryEntity>> {
    // Newest first by end time; rows with equal `endedAtMs` have no fixed relative order. The
    // composite (`ownerUserId`, `endedAtMs`) index on the entity matches this filter and sort.
    val _sql: String = "SELECT * FROM call_history_entries WHERE ownerUserId = ? ORDER BY endedAtMs DESC"
    return createFlow(__db, false, arrayOf("call_history_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // Column positions are looked up by name once, before the row loop, and the lookup throws
        // if the table lacks a column.
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
        val _columnIndexOfAcceptedAtMs: Int = getColumnIndexOrThrow(_stmt, "acceptedAtMs")
        val _columnIndexOfConnectedAtMs: Int = getColumnIndexOrThrow(_stmt, "connectedAtMs")
        val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _result: MutableList<CallHistoryEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallHistoryEntryEntity
          val _tmpCallId: Int
          _tmpCallId = _stmt.getLong(_columnIndexOfCallId).toInt()
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          // Reading `isNull` first keeps a NULL display name as Kotlin null instead of calling
          // `getText` on it.
          val _tmpPeerDisplayName: String?
          if (_stmt.isNull(_columnIndexOfPeerDisplayName)) {
            _tmpPeerDisplayName = null
          } else {
            _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          }
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          // Any non-zero stored value reads as true: 1 gives true and 0 gives false.
          _tmpIsVideo = _tmp != 0
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpStartedAtMs: Long
          _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
          val _tmpAcceptedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedAtMs)) {
            _tmpAcceptedAtMs = null
          } else {
            _tmpAcceptedAtMs = _stmt.getLong(_columnIndexOfAcceptedAtMs)
          }
          val _tmpConnectedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAtMs)) {
            _tmpConnectedAtMs = null
          } else {
            _tmpConnectedAtMs = _stmt.getLong(_columnIndexOfConnectedAtMs)
          }
          val _tmpEndedAtMs: Long
          _tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          _item =
              CallHistoryEntryEntity(_tmpCallId,_tmpOwnerUserId,_tmpPeerUserId,_tmpPeerDisplayName,_tmpDirection,_tmpIsVideo,_tmpOutcome,_tmpStartedAtMs,_tmpAcceptedAtMs,_tmpConnectedAtMs,_tmpEndedAtMs,_tmpDurationSeconds)
          _result.add(_item)
        }
        // An owner with no rows yields an empty list, not null.
        _result
      } finally {
        // The finally block releases the statement even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override fun observeMissedCount(ownerUserId: Int): Flow<Int> {
    // Only rows whose outcome is exactly the text 'missed' are counted. SQLite compares text
    // case-sensitively by default, so 'Missed' would not match.
    val _sql: String = "SELECT COUNT(*) FROM call_history_entries WHERE ownerUserId = ? AND outcome = 'missed'"
    return createFlow(__db, false, arrayOf("call_history_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        val _result: Int
        // COUNT(*) always returns one row, so an owner with no missed calls gets 0 from the query
        // itself, and the else branch is only a fallback.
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
   * Gives a one-time snapshot with the same SQL and row mapping as `observeHistory`. Any change to
   * the columns must be made in both places.
   */
  public override suspend fun list(ownerUserId: Int): List<CallHistoryEntryEntity> {
    val _sql: String = "SELECT * FROM call_history_entries WHERE ownerUserId = ? ORDER BY endedAtMs DESC"
    // Runs with isReadOnly true and inTransaction false, since a single SELECT needs no write
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
        val _columnIndexOfAcceptedAtMs: Int = getColumnIndexOrThrow(_stmt, "acceptedAtMs")
        val _columnIndexOfConnectedAtMs: Int = getColumnIndexOrThrow(_stmt, "connectedAtMs")
        val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _result: MutableList<CallHistoryEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallHistoryEntryEntity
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
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpStartedAtMs: Long
          _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
          val _tmpAcceptedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedAtMs)) {
            _tmpAcceptedAtMs = null
          } else {
            _tmpAcceptedAtMs = _stmt.getLong(_columnIndexOfAcceptedAtMs)
          }
          val _tmpConnectedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAtMs)) {
            _tmpConnectedAtMs = null
          } else {
            _tmpConnectedAtMs = _stmt.getLong(_columnIndexOfConnectedAtMs)
          }
          val _tmpEndedAtMs: Long
          _tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          _item =
              CallHistoryEntryEntity(_tmpCallId,_tmpOwnerUserId,_tmpPeerUserId,_tmpPeerDisplayName,_tmpDirection,_tmpIsVideo,_tmpOutcome,_tmpStartedAtMs,_tmpAcceptedAtMs,_tmpConnectedAtMs,_tmpEndedAtMs,_tmpDurationSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every history row for the owner. Because the table changes, active `observeHistory`
   * and `observeMissedCount` Flows then emit an empty list and 0.
   */
  public override suspend fun clear(ownerUserId: Int) {
    val _sql: String = "DELETE FROM call_history_entries WHERE ownerUserId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // A single step executes the DELETE; if no rows match, the table is left unchanged and
        // nothing is thrown.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps to a primitive, Boolean or String that
     * SQLite can store directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
