/*
 * Runs the AccountDao queries against a RoomDatabase and maps AccountEntity to and from the eight
 * columns of the accounts table. Writes go through one insert adapter that is built at
 * construction. Reads prepare a statement, read at most the first row and close the statement in a
 * finally block. observeCurrentAccount returns a Flow that re-runs its query when the accounts
 * table changes, while getCurrentAccount runs it once. replaceCurrent wraps the interface's
 * default body in a transaction, so its clear and upsert steps go through this class's own
 * overrides.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
    "ArrayInDataClass",
    "EnumEntryName",
    "RemoveRedundantQualifierName",
    "UNCHECKED_CAST",
    "UNUSED_ANONYMOUS_PARAMETER",
)
public class AccountDao_Impl(
    __db: RoomDatabase,
) : AccountDao {
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every upsert call. Its SQL uses INSERT OR REPLACE, so an
     * existing row with the same userId is replaced whole rather than merged.
     */
    private val __insertAdapterOfAccountEntity: EntityInsertAdapter<AccountEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfAccountEntity = object : EntityInsertAdapter<AccountEntity>() {
            // bind fills the eight placeholders by position, so their order must match the column
            // list here.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `accounts` (`userId`,`login`,`name`,`accessToken`,`createdAt`,`avatarRevision`,`isCurrent`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
                // userId is widened to Long for binding and read back with toInt, so every Int
                // value round-trips unchanged.
                statement.bindLong(1, entity.userId.toLong())
                statement.bindText(2, entity.login)
                statement.bindText(3, entity.name)
                val _tmpAccessToken: String? = entity.accessToken
                // A null token or creation time is stored as SQL NULL, which the readers turn back
                // into null through isNull.
                if (_tmpAccessToken == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpAccessToken)
                }
                val _tmpCreatedAt: String? = entity.createdAt
                if (_tmpCreatedAt == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpCreatedAt)
                }
                statement.bindLong(6, entity.avatarRevision.toLong())
                // Booleans are stored as 1 or 0, and the queries find the current account with
                // isCurrent = 1, so this mapping must stay.
                val _tmp: Int = if (entity.isCurrent) 1 else 0
                statement.bindLong(7, _tmp.toLong())
                statement.bindLong(8, entity.updatedAtMs)
            }
        }
    }

    /**
     * Runs as a write inside a transaction. Because the whole row is replaced, upserting the
     * current account with isCurrent false unmarks it, and getCurrentAccount then returns null.
     */
    public override suspend fun upsert(account: AccountEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfAccountEntity.insert(_connection, account)
    }

    /**
     * The transaction makes the clear and the marked upsert commit together. If the upsert throws,
     * the clear is rolled back and the old account stays current.
     */
    public override suspend fun replaceCurrent(account: AccountEntity): Unit = performInTransactionSuspending(__db) {
        // Calls the interface's default body, whose clearCurrentMarker and upsert calls dispatch
        // to the overrides in this class.
        super@AccountDao_Impl.replaceCurrent(account)
    }

    public override fun observeCurrentAccount(): Flow<AccountEntity?> {
        val _sql: String = "SELECT * FROM accounts WHERE isCurrent = 1 LIMIT 1"
        // The false argument runs the query outside a transaction. The Flow emits again whenever
        // the accounts table is written, and it emits null while no row is marked.
        return createFlow(__db, false, arrayOf("accounts")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are looked up by name, so the mapping does not depend on the column
                // order of SELECT *. A missing column throws instead of reading the wrong one.
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "accessToken")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfAvatarRevision: Int = getColumnIndexOrThrow(_stmt, "avatarRevision")
                val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                val _result: AccountEntity?
                if (_stmt.step()) {
                    val _tmpUserId: Int
                    _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
                    val _tmpLogin: String
                    _tmpLogin = _stmt.getText(_columnIndexOfLogin)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpAccessToken: String?
                    if (_stmt.isNull(_columnIndexOfAccessToken)) {
                        _tmpAccessToken = null
                    } else {
                        _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
                    }
                    val _tmpCreatedAt: String?
                    if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                        _tmpCreatedAt = null
                    } else {
                        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    }
                    val _tmpAvatarRevision: Int
                    _tmpAvatarRevision = _stmt.getLong(_columnIndexOfAvatarRevision).toInt()
                    val _tmpIsCurrent: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
                    // Any nonzero stored value reads as true, not only 1.
                    _tmpIsCurrent = _tmp != 0
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    _result = AccountEntity(_tmpUserId,_tmpLogin,_tmpName,_tmpAccessToken,_tmpCreatedAt,_tmpAvatarRevision,_tmpIsCurrent,_tmpUpdatedAtMs)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or a read
                // throws.
                _stmt.close()
            }
        }
    }

    public override suspend fun getCurrentAccount(): AccountEntity? {
        val _sql: String = "SELECT * FROM accounts WHERE isCurrent = 1 LIMIT 1"
        // A read-only call without a transaction that returns the row the Flow above would emit at
        // this moment.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "accessToken")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfAvatarRevision: Int = getColumnIndexOrThrow(_stmt, "avatarRevision")
                val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                val _result: AccountEntity?
                if (_stmt.step()) {
                    val _tmpUserId: Int
                    _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
                    val _tmpLogin: String
                    _tmpLogin = _stmt.getText(_columnIndexOfLogin)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpAccessToken: String?
                    if (_stmt.isNull(_columnIndexOfAccessToken)) {
                        _tmpAccessToken = null
                    } else {
                        _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
                    }
                    val _tmpCreatedAt: String?
                    if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                        _tmpCreatedAt = null
                    } else {
                        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    }
                    val _tmpAvatarRevision: Int
                    _tmpAvatarRevision = _stmt.getLong(_columnIndexOfAvatarRevision).toInt()
                    val _tmpIsCurrent: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
                    _tmpIsCurrent = _tmp != 0
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    _result = AccountEntity(_tmpUserId,_tmpLogin,_tmpName,_tmpAccessToken,_tmpCreatedAt,_tmpAvatarRevision,_tmpIsCurrent,_tmpUpdatedAtMs)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun clearCurrentMarker() {
        val _sql: String = "UPDATE accounts SET isCurrent = 0"
        // A write inside a transaction. A single step executes the UPDATE, which clears the marker
        // on every row and does nothing harmful when no row is marked.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty because every AccountEntity column is an Int, Long, Boolean or String, and none of
         * these needs a type converter.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
