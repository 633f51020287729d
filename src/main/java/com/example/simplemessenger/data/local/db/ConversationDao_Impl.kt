/*
 * Backs ConversationDao with SQL against the conversations table. The constructor stores the
 * database and builds one insert adapter. upsertAll reuses that adapter to write every
 * ConversationEntity of a list in a single write transaction. observeVisibleConversations wraps a
 * filtered, ordered SELECT in a Flow that runs again whenever conversations changes, and it maps
 * each row back to an entity. clearForOwner removes all rows of one owner. Reads and deletes
 * filter by ownerUserId, so owners never see or clear each other's rows.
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
class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity>
  init {
    this.__db = __db
    // With INSERT OR REPLACE, a row that clashes with a stored key is deleted and the new one
    // inserted, so every column is overwritten rather than merged.
    this.__insertAdapterOfConversationEntity = object : EntityInsertAdapter<ConversationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `conversations` (`ownerUserId`,`peerUserId`,`title`,`subtitle`,`avatarRevision`,`isOnline`,`lastSeen`,`hasUnread`,`isBlocked`,`lastMessagePreview`,`lastMessageAt`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // The twelve positions must match the column list in createQuery; shifting one would write,
      // for example, title into subtitle.
      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindLong(1, entity.ownerUserId.toLong())
        statement.bindLong(2, entity.peerUserId.toLong())
        statement.bindText(3, entity.title)
        // subtitle, lastSeen, lastMessagePreview and lastMessageAt may be null and are bound as
        // SQL NULL, while the three flags become 1 or 0.
        val _tmpSubtitle: String? = entity.subtitle
        if (_tmpSubtitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSubtitle)
        }
        statement.bindLong(5, entity.avatarRevision.toLong())
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmpLastSeen: String? = entity.lastSeen
        if (_tmpLastSeen == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastSeen)
        }
        val _tmp_1: Int = if (entity.hasUnread) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isBlocked) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        val _tmpLastMessagePreview: String? = entity.lastMessagePreview
        if (_tmpLastMessagePreview == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastMessagePreview)
        }
        val _tmpLastMessageAt: String? = entity.lastMessageAt
        if (_tmpLastMessageAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastMessageAt)
        }
        statement.bindLong(12, entity.updatedAtMs)
      }
    }
  }

  /**
   * One write transaction covers the whole list, so a failure on any row keeps none of them; an
   * empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<ConversationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationEntity.insert(_connection, items)
  }

  /**
   * The CASE yields 0 for a null or empty lastMessageAt and 1 otherwise, so rows A (null), B ('x')
   * and C ('y') come out as C, B, A. Within the 0 group, SQLite ranks NULL lowest, so with DESC an
   * empty string comes before NULL. lastMessageAt is compared as text, so the order is
   * newest-first only if its format sorts that way.
   */
  public override fun observeVisibleConversations(ownerUserId: Int): Flow<List<ConversationEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM conversations
        |        WHERE ownerUserId = ? AND isBlocked = 0
        |        ORDER BY
        |            CASE WHEN lastMessageAt IS NULL OR lastMessageAt = '' THEN 0 ELSE 1 END DESC,
        |            lastMessageAt DESC,
        |            title COLLATE NOCASE ASC,
        |            peerUserId ASC
        |        
        """.trimMargin()
    // Only the conversations table is watched, so a change in contacts emits nothing here, even
    // for the same peer.
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerUserId.toLong())
        // Columns are looked up by name, and a missing one throws instead of silently shifting
        // every later field.
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfAvatarRevision: Int = getColumnIndexOrThrow(_stmt, "avatarRevision")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfHasUnread: Int = getColumnIndexOrThrow(_stmt, "hasUnread")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt, "lastMessagePreview")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        // Each step reads one row; an owner with no visible rows gets an empty list.
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpOwnerUserId: Int
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId).toInt()
          val _tmpPeerUserId: Int
          _tmpPeerUserId = _stmt.getLong(_columnIndexOfPeerUserId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // Each nullable column is checked for NULL before getText, so it maps to Kotlin null.
          val _tmpSubtitle: String?
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          }
          val _tmpAvatarRevision: Int
          _tmpAvatarRevision = _stmt.getLong(_columnIndexOfAvatarRevision).toInt()
          val _tmpIsOnline: Boolean
          val _tmp: Int
          // Any nonzero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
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
          val _tmpIsBlocked: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          // isBlocked is still read, but the WHERE clause keeps only rows where it is 0, so every
          // emitted item has it false.
          _tmpIsBlocked = _tmp_2 != 0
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
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // Values are passed by position, so their order must match the ConversationEntity
          // constructor parameters.
          _item =
              ConversationEntity(_tmpOwnerUserId,_tmpPeerUserId,_tmpTitle,_tmpSubtitle,_tmpAvatarRevision,_tmpIsOnline,_tmpLastSeen,_tmpHasUnread,_tmpIsBlocked,_tmpLastMessagePreview,_tmpLastMessageAt,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * A single step runs the DELETE inside a write transaction; no row count is returned, and an
   * owner with no rows is left unchanged.
   */
  public override suspend fun clearForOwner(ownerUserId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM conversations WHERE ownerUserId = ?"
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
     * No type converters are needed because every column is an Int, Long, String, nullable String
     * or Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
