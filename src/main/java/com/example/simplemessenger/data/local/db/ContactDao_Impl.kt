/*
 * Stores and reads one owner's contact list in the SQLite table contacts, implementing ContactDao.
 * The constructor keeps the database handle and builds one reusable insert adapter. upsertAll uses
 * that adapter to write a whole list of ContactEntity rows in a single write transaction.
 * observeContacts returns a Flow that runs its SELECT again each time the contacts table changes.
 * clearForOwner deletes every row of one owner. Reads and deletes filter by ownerUserId, so one
 * owner's rows never affect another owner's results.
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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>
  init {
    this.__db = __db
    // The SQL is INSERT OR REPLACE, so a row whose (ownerUserId, peerUserId) key is already stored
    // is deleted and written again with the new values; if the same contact appears twice in one
    // list, the later copy is the one kept.
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`ownerUserId`,`peerUserId`,`login`,`name`,`isOnline`,`lastSeen`,`hasUnread`,`avatarRevision`,`isBlocked`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are bound by position 1 to 10 and must follow the column order in the INSERT
      // text; shifting one would write, for example, login into name.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.ownerUserId.toLong())
        statement.bindLong(2, entity.peerUserId.toLong())
        statement.bindText(3, entity.login)
        statement.bindText(4, entity.name)
        // SQLite has no boolean type, so each flag is stored as the integer 1 or 0.
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpLastSeen: String? = entity.lastSeen
        // A null lastSeen is written as SQL NULL rather than as text.
        if (_tmpLastSeen == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLastSeen)
        }
        val _tmp_1: Int = if (entity.hasUnread) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.avatarRevision.toLong())
        val _tmp_2: Int = if (entity.isBlocked) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        statement.bindLong(10, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs on a writable connection inside one transaction, so if any row fails, none of the batch
   * is kept; an empty list writes no rows.
   */
  public override suspend fun upsertAll(items: List<ContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, items)
  }

  /**
   * Ordering by name ignoring case puts Alice before bob, and peerUserId breaks ties, so two
   * contacts both named Sam keep a fixed order, peer 3 before peer 7.
   */
  public override fun observeContacts(ownerUserId: Int): Flow<List<ContactEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM contacts
        |        WHERE ownerUserId = ?
        |        ORDER BY name COLLATE NOCASE ASC, peerUserId ASC
        |        
        """.trimMargin()
    // createFlow watches only the contacts table; each change to it runs this block again and
    // emits a fresh list, and the block runs without a transaction.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // Columns are looked up by name because SELECT * follows the table's column order; a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfHasUnread: Int = getColumnIndexOrThrow(_stmt, "hasUnread")
        val _columnIndexOfAvatarRevision: Int = getColumnIndexOrThrow(_stmt, "avatarRevision")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<ContactEntity> = mutableListOf()
        // Each step moves to the next row; an owner with no rows gets an empty list, not null.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpLogin: String
          _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          // Any nonzero integer reads back as true, which matches the 1 or 0 written by bind.
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          // The NULL check comes first so that the nullable field gets null instead of text.
          val _tmpLastSeen: String?
          if (_stmt.isNull(_columnIndexOfLastSeen)) {
            _tmpLastSeen = null
          } else {
            _tmpLastSeen = _stmt.getText(_columnIndexOfLastSeen)
          }
          val _tmpHasUnread: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasUnread).toInt()
          _tmpHasUnread = _tmp_1 != 0
          val _tmpAvatarRevision: Int
          _tmpAvatarRevision = _stmt.getLong(_columnIndexOfAvatarRevision).toInt()
          val _tmpIsBlocked: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              ContactEntity(_tmpOwnerUserId,_tmpPeerUserId,_tmpLogin,_tmpName,_tmpIsOnline,_tmpLastSeen,_tmpHasUnread,_tmpAvatarRevision,_tmpIsBlocked,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing the statement in finally frees it even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Executes one DELETE in a write transaction with a single step; the count of removed rows is
   * not returned, and an owner with no rows simply changes nothing.
   */
  public override suspend fun clearForOwner(ownerUserId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contacts WHERE ownerUserId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ownerUserId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to Int, Long, String or Boolean without a custom
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
