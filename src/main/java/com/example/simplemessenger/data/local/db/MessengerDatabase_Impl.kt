/*
 * Describes the messenger's SQLite schema to Room and hands out its data access objects. When Room
 * opens the file, the delegate from createOpenDelegate creates fifteen entity tables, their
 * indices and an identity row on a fresh file, and clears FTS sync triggers before migration steps
 * run. After migrating, the delegate checks every table against an expected layout of columns and
 * indices and stops at the first table that differs. onOpen starts the invalidation tracker, which
 * watches the same fifteen table names so observed queries can rerun after writes. DDL strings,
 * validation entries and table-name lists repeat the same names and must be edited together.
 */
package com.example.simplemessenger.data.local.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Concrete MessengerDatabase that Room instantiates; it holds no row data itself, only the schema
 * description and fifteen lazily built DAOs. Each DAO receives this instance as its database. The
 * suppressions cover the underscore in the class name and unchecked casts.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
internal class MessengerDatabase_Impl : MessengerDatabase() {
  /**
   * The default lazy mode is synchronized, so AccountDao_Impl is constructed at most once, on the
   * first accountDao() call, even if two threads ask at the same moment. Every later call gets
   * that same object. The fourteen holders below follow the same pattern, so opening the database
   * constructs no DAO until someone asks for it.
   */
  private val _accountDao: Lazy<AccountDao> = lazy {
    AccountDao_Impl(this)
  }

  /**
   * Holds the DAO returned by contactDao(); built on first request and reused for the life of this
   * database object.
   */
  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  /**
   * Holds the DAO returned by messageDao(); like the others, it is created only when first
   * requested.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _messageAttachmentDao: Lazy<MessageAttachmentDao> = lazy {
    MessageAttachmentDao_Impl(this)
  }

  private val _draftDao: Lazy<DraftDao> = lazy {
    DraftDao_Impl(this)
  }

  private val _syncStateDao: Lazy<SyncStateDao> = lazy {
    SyncStateDao_Impl(this)
  }

  private val _featureFlagDao: Lazy<FeatureFlagDao> = lazy {
    FeatureFlagDao_Impl(this)
  }

  private val _inboxNotificationDao: Lazy<InboxNotificationDao> = lazy {
    InboxNotificationDao_Impl(this)
  }

  private val _callSessionDao: Lazy<CallSessionDao> = lazy {
    CallSessionDao_Impl(this)
  }

  private val _callHistoryDao: Lazy<CallHistoryDao> = lazy {
    CallHistoryDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _groupInviteDao: Lazy<GroupInviteDao> = lazy {
    GroupInviteDao_Impl(this)
  }

  private val _groupMessageDao: Lazy<GroupMessageDao> = lazy {
    GroupMessageDao_Impl(this)
  }

  private val _groupMemberDao: Lazy<GroupMemberDao> = lazy {
    GroupMemberDao_Impl(this)
  }

  /**
   * Builds the object Room drives while opening the file. Room asks it to create tables on a
   * brand-new file, to run hooks before and after migrations, to check the schema after migrating
   * and to finish setup on every open. Room calls this itself while setting up the database, so
   * application code has no reason to call it.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version, 7, followed by an identity hash and a legacy identity
    // hash. Room compares the version stored in the file with 7 to decide whether migrations must
    // run. It compares the hash stored in room_master_table with these hashes to notice a schema
    // that changed without a version bump. The first hash must equal the literal that
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "e05af5d6042e8f683d32612b072aa0a1", "8fa9d6eec74c26b608fd36bee14fa9f3") {
      // Room calls this for a new file, and again after dropAllTables when it rebuilds the schema
      // destructively. Every statement uses IF NOT EXISTS, so a table or index that is already
      // present is left as it is, together with its rows. Each index is created right after its
      // own table, because CREATE INDEX fails if the table does not exist yet.
      public override fun createAllTables(connection: SQLiteConnection) {
        // userId alone is the primary key, so each account is stored once. accessToken and
        // createdAt are the only columns here without NOT NULL, and the validation block marks
        // exactly those two as nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`userId` INTEGER NOT NULL, `login` TEXT NOT NULL, `name` TEXT NOT NULL, `accessToken` TEXT, `createdAt` TEXT, `avatarRevision` INTEGER NOT NULL, `isCurrent` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        // The composite key (ownerUserId, peerUserId) lets the same peer be stored once per local
        // account. For example, rows (1, 9) and (2, 9) can both exist, but a second (1, 9) row
        // conflicts with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`ownerUserId` INTEGER NOT NULL, `peerUserId` INTEGER NOT NULL, `login` TEXT NOT NULL, `name` TEXT NOT NULL, `isOnline` INTEGER NOT NULL, `lastSeen` TEXT, `hasUnread` INTEGER NOT NULL, `avatarRevision` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `peerUserId`))")
        // This single-column index and the next two-column index both start with ownerUserId. Both
        // are also listed in the validation block, so removing or renaming one here and not there
        // makes validation fail on new files.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_ownerUserId` ON `contacts` (`ownerUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_ownerUserId_isBlocked` ON `contacts` (`ownerUserId`, `isBlocked`)")
        // Same owner/peer composite key as contacts, so there is one conversation row per local
        // account and peer. subtitle, lastSeen, lastMessagePreview and lastMessageAt may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`ownerUserId` INTEGER NOT NULL, `peerUserId` INTEGER NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT, `avatarRevision` INTEGER NOT NULL, `isOnline` INTEGER NOT NULL, `lastSeen` TEXT, `hasUnread` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `lastMessagePreview` TEXT, `lastMessageAt` TEXT, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `peerUserId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_ownerUserId` ON `conversations` (`ownerUserId`)")
        // lastMessageAt is TEXT, so any ordering this index serves is text comparison. That
        // matches time order only if every stored value has the same fixed-width format.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_ownerUserId_lastMessageAt` ON `conversations` (`ownerUserId`, `lastMessageAt`)")
        // Unlike contacts and conversations, messages are keyed by messageId alone. A given
        // messageId can therefore appear only once in the whole table, whatever ownerUserId it
        // carries, so inserting the same id for a second local account conflicts with the first
        // row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`messageId` INTEGER NOT NULL, `ownerUserId` INTEGER NOT NULL, `peerUserId` INTEGER NOT NULL, `fromUserId` INTEGER NOT NULL, `toUserId` INTEGER NOT NULL, `text` TEXT NOT NULL, `rawText` TEXT, `createdAt` TEXT NOT NULL, `fileName` TEXT, `fileSize` INTEGER, `hasAttachment` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`messageId`))")
        // The three-column index below starts with the same two columns as this one. Both still
        // exist as separate indices, and validation expects both.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_ownerUserId_peerUserId` ON `messages` (`ownerUserId`, `peerUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_ownerUserId_peerUserId_createdAt` ON `messages` (`ownerUserId`, `peerUserId`, `createdAt`)")
        // Also keyed by messageId alone, so there is at most one attachment row per messageId.
        // kind and status are required text, and both paths may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_attachments` (`messageId` INTEGER NOT NULL, `ownerUserId` INTEGER NOT NULL, `peerUserId` INTEGER NOT NULL, `fileName` TEXT, `mimeType` TEXT, `kind` TEXT NOT NULL, `localPath` TEXT, `remotePath` TEXT, `status` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`messageId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_attachments_ownerUserId_peerUserId` ON `message_attachments` (`ownerUserId`, `peerUserId`)")
        // Holds one draft per owner/peer pair. Writing a second draft for the same pair hits the
        // composite key instead of adding a row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drafts` (`ownerUserId` INTEGER NOT NULL, `peerUserId` INTEGER NOT NULL, `text` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `peerUserId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_drafts_ownerUserId` ON `drafts` (`ownerUserId`)")
        // Key-value table keyed only by stateKey, with no ownerUserId column, so each key is
        // shared across all local accounts. stateValue may be null, and updatedAtMs may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`stateKey` TEXT NOT NULL, `stateValue` TEXT, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`stateKey`))")
        // One row per flag name. enabled is stored as an INTEGER and source as required text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`name` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `source` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`name`))")
        // Keyed by a TEXT id rather than a number. targetGroupId is the only nullable column. The
        // column named read is back-quoted in this DDL and in the index below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inbox_notifications` (`id` TEXT NOT NULL, `ownerUserId` INTEGER NOT NULL, `fromUserId` INTEGER NOT NULL, `fromName` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `read` INTEGER NOT NULL, `kind` TEXT NOT NULL, `targetGroupId` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_notifications_ownerUserId_createdAtMs` ON `inbox_notifications` (`ownerUserId`, `createdAtMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_notifications_ownerUserId_read` ON `inbox_notifications` (`ownerUserId`, `read`)")
        // Keyed by callId alone. Time points such as acceptedAt, connectedAt and endedAt are
        // nullable TEXT here, whereas call_history_entries stores its times as INTEGER
        // milliseconds.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_sessions` (`callId` INTEGER NOT NULL, `ownerUserId` INTEGER NOT NULL, `peerUserId` INTEGER NOT NULL, `peerDisplayName` TEXT, `callerUserId` INTEGER NOT NULL, `calleeUserId` INTEGER NOT NULL, `isCaller` INTEGER NOT NULL, `isVideo` INTEGER NOT NULL, `status` TEXT NOT NULL, `acceptedAt` TEXT, `connectedAt` TEXT, `endedAt` TEXT, `endReason` TEXT, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`callId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_sessions_ownerUserId` ON `call_sessions` (`ownerUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_sessions_ownerUserId_peerUserId` ON `call_sessions` (`ownerUserId`, `peerUserId`)")
        // This index covers status alone, without ownerUserId, so it serves lookups by status
        // across every local account.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_sessions_status` ON `call_sessions` (`status`)")
        // Keyed by callId alone, like call_sessions. startedAtMs, endedAtMs and durationSeconds
        // are required integers, and acceptedAtMs and connectedAtMs may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_history_entries` (`callId` INTEGER NOT NULL, `ownerUserId` INTEGER NOT NULL, `peerUserId` INTEGER NOT NULL, `peerDisplayName` TEXT, `direction` TEXT NOT NULL, `isVideo` INTEGER NOT NULL, `outcome` TEXT NOT NULL, `startedAtMs` INTEGER NOT NULL, `acceptedAtMs` INTEGER, `connectedAtMs` INTEGER, `endedAtMs` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, PRIMARY KEY(`callId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_entries_ownerUserId` ON `call_history_entries` (`ownerUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_entries_ownerUserId_endedAtMs` ON `call_history_entries` (`ownerUserId`, `endedAtMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_entries_ownerUserId_outcome` ON `call_history_entries` (`ownerUserId`, `outcome`)")
        // The key is (ownerUserId, groupId), so each local account keeps its own copy of a group.
        // ownerId is a separate required column and is not part of the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`ownerUserId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `joinCode` TEXT NOT NULL, `ownerId` INTEGER NOT NULL, `memberCount` INTEGER NOT NULL, `lastMessagePreview` TEXT, `lastMessageAt` TEXT, `myRole` TEXT NOT NULL, `canWrite` INTEGER NOT NULL, `allCanWrite` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `groupId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_ownerUserId` ON `groups` (`ownerUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_ownerUserId_lastMessageAt` ON `groups` (`ownerUserId`, `lastMessageAt`)")
        // The key pairs ownerUserId with a TEXT inviteId. groupId is stored but is not part of the
        // key, so one account can hold several invites for the same group.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_invites` (`ownerUserId` INTEGER NOT NULL, `inviteId` TEXT NOT NULL, `groupId` INTEGER NOT NULL, `groupName` TEXT NOT NULL, `ownerId` INTEGER NOT NULL, `inviterId` INTEGER NOT NULL, `inviterName` TEXT, `createdAt` TEXT, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `inviteId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_invites_ownerUserId` ON `group_invites` (`ownerUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_invites_ownerUserId_createdAt` ON `group_invites` (`ownerUserId`, `createdAt`)")
        // The key has three parts: ownerUserId, groupId and messageId. The same messageId may
        // therefore recur in different groups or for different accounts. fileSize has REAL
        // affinity here, while the messages table stores fileSize as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`ownerUserId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `fromUserId` INTEGER NOT NULL, `fromName` TEXT, `text` TEXT NOT NULL, `fileName` TEXT, `fileSize` REAL, `hasAttachment` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `groupId`, `messageId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_ownerUserId_groupId` ON `group_messages` (`ownerUserId`, `groupId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_ownerUserId_groupId_createdAt` ON `group_messages` (`ownerUserId`, `groupId`, `createdAt`)")
        // The three-part key (ownerUserId, groupId, userId) stores each member once per group and
        // per local account.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`ownerUserId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `name` TEXT, `login` TEXT, `avatarRevision` INTEGER NOT NULL, `status` TEXT NOT NULL, `canWrite` INTEGER NOT NULL, `invitedBy` INTEGER, `invitedAt` TEXT, `respondedAt` TEXT, `bannedAt` TEXT, `isOwner` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `groupId`, `userId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_members_ownerUserId_groupId` ON `group_members` (`ownerUserId`, `groupId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_members_ownerUserId_groupId_status` ON `group_members` (`ownerUserId`, `groupId`, `status`)")
        // Room's own bookkeeping table. It is created last and is not named in dropAllTables, the
        // invalidation tracker or clearAllTables, so it survives those operations.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id and overwrites the stored hash
        // if the row already exists. The literal must match the identity hash given to
        // RoomOpenDelegate above, or the next open reports an identity mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e05af5d6042e8f683d32612b072aa0a1')")
      }

      // Drops all fifteen entity tables. SQLite removes each table's indices together with it, and
      // room_master_table is left in place. With no foreign keys declared anywhere, the order of
      // the drops does not matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `message_attachments`")
        connection.execSQL("DROP TABLE IF EXISTS `drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `feature_flags`")
        connection.execSQL("DROP TABLE IF EXISTS `inbox_notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `call_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `call_history_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_invites`")
        connection.execSQL("DROP TABLE IF EXISTS `group_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `group_members`")
      }

      // Nothing runs after the tables are created, so a new file starts with no rows except the
      // identity row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up change tracking on the freshly opened connection. Without this call, queries
      // observed through the invalidation tracker would not be told about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes the triggers Room uses to keep FTS tables in sync, before any migration step runs.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      // No extra work follows a migration here; onValidateSchema is the next check on the migrated
      // file.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room uses this result after migrating and turns a false result into an error that carries
      // the message. Each block below builds the expected TableInfo, reads the real one from the
      // file and compares the two. For example, if a migration adds accounts.login without NOT
      // NULL, the expected notNull true differs from the found false, and the check fails on
      // accounts.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // A LinkedHashMap keeps insertion order, so the Expected part of a failure message lists
        // columns in declaration order. Column lookup and equality go by name, so the order is
        // irrelevant to the comparison itself.
        val _columnsAccounts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, affinity, notNull, primary-key position, default value and
        // origin. Position 1 makes userId the first and only key column, and 0 on the later
        // columns means they are not part of the key. A null default means no DEFAULT clause is
        // expected, matching the DDL in createAllTables.
        _columnsAccounts.put("userId", TableInfo.Column("userId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("login", TableInfo.Column("login", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because the accounts DDL declares accessToken without NOT NULL; the two
        // must agree.
        _columnsAccounts.put("accessToken", TableInfo.Column("accessToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("avatarRevision", TableInfo.Column("avatarRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("isCurrent", TableInfo.Column("isCurrent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are declared for any table, so every foreign-key set below stays empty.
        // A foreign key added to the file by a migration would then count as a mismatch.
        val _foreignKeysAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // accounts has no indices, so this set stays empty. An index that a migration adds to
        // accounts without being listed here would make the index sets differ.
        val _indicesAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccounts: TableInfo = TableInfo("accounts", _columnsAccounts, _foreignKeysAccounts, _indicesAccounts)
        // Reads the columns, foreign keys and indices of the named table from the live file, so
        // the comparison sees what the database actually contains.
        val _existingAccounts: TableInfo = read(connection, "accounts")
        // The first table that differs returns immediately, and later tables are not checked in
        // that run. A file with two broken tables therefore reports only the earlier one in this
        // order.
        if (!_infoAccounts.equals(_existingAccounts)) {
          // The message names the table and its entity class, then prints the expected and the
          // found TableInfo.
          return RoomOpenDelegate.ValidationResult(false, """
              |accounts(com.example.simplemessenger.data.local.db.AccountEntity).
              | Expected:
              |""".trimMargin() + _infoAccounts + """
              |
              | Found:
              |""".trimMargin() + _existingAccounts)
        }
        // Primary-key positions 1 and 2 must follow the order in PRIMARY KEY(`ownerUserId`,
        // `peerUserId`). Swapping them in the DDL or here makes the comparison fail.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContacts.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("peerUserId", TableInfo.Column("peerUserId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("login", TableInfo.Column("login", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lastSeen", TableInfo.Column("lastSeen", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("hasUnread", TableInfo.Column("hasUnread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("avatarRevision", TableInfo.Column("avatarRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are index name, unique flag, column list and per-column order. false
        // matches the plain CREATE INDEX in the DDL, and the order list has one "ASC" per column.
        _indicesContacts.add(TableInfo.Index("index_contacts_ownerUserId", false, listOf("ownerUserId"), listOf("ASC")))
        _indicesContacts.add(TableInfo.Index("index_contacts_ownerUserId_isBlocked", false, listOf("ownerUserId", "isBlocked"), listOf("ASC", "ASC")))
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(com.example.simplemessenger.data.local.db.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // Conversations use the same two-part key as contacts. The four nullable columns,
        // subtitle, lastSeen, lastMessagePreview and lastMessageAt, are exactly those marked false
        // here.
        val _columnsConversations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConversations.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("peerUserId", TableInfo.Column("peerUserId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("avatarRevision", TableInfo.Column("avatarRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastSeen", TableInfo.Column("lastSeen", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("hasUnread", TableInfo.Column("hasUnread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessagePreview", TableInfo.Column("lastMessagePreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessageAt", TableInfo.Column("lastMessageAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConversations.add(TableInfo.Index("index_conversations_ownerUserId", false, listOf("ownerUserId"), listOf("ASC")))
        // The column list must keep the DDL's order, ownerUserId then lastMessageAt. Reversing it
        // gives a different index and fails validation.
        _indicesConversations.add(TableInfo.Index("index_conversations_ownerUserId_lastMessageAt", false, listOf("ownerUserId", "lastMessageAt"), listOf("ASC", "ASC")))
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations)
        val _existingConversations: TableInfo = read(connection, "conversations")
        if (!_infoConversations.equals(_existingConversations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversations(com.example.simplemessenger.data.local.db.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        // messageId alone is at key position 1. ownerUserId and peerUserId are ordinary required
        // columns with position 0, unlike in contacts.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("peerUserId", TableInfo.Column("peerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fromUserId", TableInfo.Column("fromUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("toUserId", TableInfo.Column("toUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("rawText", TableInfo.Column("rawText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // fileSize is nullable INTEGER here. Changing its affinity changes the expected Column,
        // and this line, the DDL and any migration must then agree.
        _columnsMessages.put("fileSize", TableInfo.Column("fileSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("hasAttachment", TableInfo.Column("hasAttachment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_ownerUserId_peerUserId", false, listOf("ownerUserId", "peerUserId"), listOf("ASC", "ASC")))
        // The three-column index lists ASC three times. Each order list must have as many entries
        // as the index has columns.
        _indicesMessages.add(TableInfo.Index("index_messages_ownerUserId_peerUserId_createdAt", false, listOf("ownerUserId", "peerUserId", "createdAt"), listOf("ASC", "ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.example.simplemessenger.data.local.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // Mirrors the DDL: one key column, messageId, with kind and status required and the file
        // and path columns nullable.
        val _columnsMessageAttachments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessageAttachments.put("messageId", TableInfo.Column("messageId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("peerUserId", TableInfo.Column("peerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("remotePath", TableInfo.Column("remotePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessageAttachments.add(TableInfo.Index("index_message_attachments_ownerUserId_peerUserId", false, listOf("ownerUserId", "peerUserId"), listOf("ASC", "ASC")))
        val _infoMessageAttachments: TableInfo = TableInfo("message_attachments", _columnsMessageAttachments, _foreignKeysMessageAttachments, _indicesMessageAttachments)
        val _existingMessageAttachments: TableInfo = read(connection, "message_attachments")
        if (!_infoMessageAttachments.equals(_existingMessageAttachments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_attachments(com.example.simplemessenger.data.local.db.MessageAttachmentEntity).
              | Expected:
              |""".trimMargin() + _infoMessageAttachments + """
              |
              | Found:
              |""".trimMargin() + _existingMessageAttachments)
        }
        // The smallest two-part-key table, with one index on ownerUserId. text is required, so an
        // empty draft is stored as text rather than as null.
        val _columnsDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDrafts.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("peerUserId", TableInfo.Column("peerUserId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDrafts.add(TableInfo.Index("index_drafts_ownerUserId", false, listOf("ownerUserId"), listOf("ASC")))
        val _infoDrafts: TableInfo = TableInfo("drafts", _columnsDrafts, _foreignKeysDrafts, _indicesDrafts)
        val _existingDrafts: TableInfo = read(connection, "drafts")
        if (!_infoDrafts.equals(_existingDrafts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |drafts(com.example.simplemessenger.data.local.db.DraftEntity).
              | Expected:
              |""".trimMargin() + _infoDrafts + """
              |
              | Found:
              |""".trimMargin() + _existingDrafts)
        }
        // stateKey is a TEXT column at key position 1. No index entry is added because the DDL
        // creates none beyond the primary key.
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncState.put("stateKey", TableInfo.Column("stateKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("stateValue", TableInfo.Column("stateValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState)
        val _existingSyncState: TableInfo = read(connection, "sync_state")
        if (!_infoSyncState.equals(_existingSyncState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_state(com.example.simplemessenger.data.local.db.SyncStateEntity).
              | Expected:
              |""".trimMargin() + _infoSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingSyncState)
        }
        // name is the TEXT primary key. enabled, source and updatedAtMs are all required.
        val _columnsFeatureFlags: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFeatureFlags.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeatureFlags.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeatureFlags.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeatureFlags.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFeatureFlags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeatureFlags: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeatureFlags: TableInfo = TableInfo("feature_flags", _columnsFeatureFlags, _foreignKeysFeatureFlags, _indicesFeatureFlags)
        val _existingFeatureFlags: TableInfo = read(connection, "feature_flags")
        if (!_infoFeatureFlags.equals(_existingFeatureFlags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |feature_flags(com.example.simplemessenger.data.local.db.FeatureFlagEntity).
              | Expected:
              |""".trimMargin() + _infoFeatureFlags + """
              |
              | Found:
              |""".trimMargin() + _existingFeatureFlags)
        }
        // The TEXT id is key position 1, and the remaining nine columns have position 0.
        val _columnsInboxNotifications: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInboxNotifications.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxNotifications.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxNotifications.put("fromUserId", TableInfo.Column("fromUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxNotifications.put("fromName", TableInfo.Column("fromName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxNotifications.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxNotifications.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The column really is named read, matching the back-quoted name in the DDL and in
        // index_inbox_notifications_ownerUserId_read.
        _columnsInboxNotifications.put("read", TableInfo.Column("read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxNotifications.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // targetGroupId is the only nullable column in this table, so it is the only one here with
        // notNull false.
        _columnsInboxNotifications.put("targetGroupId", TableInfo.Column("targetGroupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInboxNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInboxNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesInboxNotifications.add(TableInfo.Index("index_inbox_notifications_ownerUserId_createdAtMs", false, listOf("ownerUserId", "createdAtMs"), listOf("ASC", "ASC")))
        _indicesInboxNotifications.add(TableInfo.Index("index_inbox_notifications_ownerUserId_read", false, listOf("ownerUserId", "read"), listOf("ASC", "ASC")))
        val _infoInboxNotifications: TableInfo = TableInfo("inbox_notifications", _columnsInboxNotifications, _foreignKeysInboxNotifications, _indicesInboxNotifications)
        val _existingInboxNotifications: TableInfo = read(connection, "inbox_notifications")
        if (!_infoInboxNotifications.equals(_existingInboxNotifications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |inbox_notifications(com.example.simplemessenger.data.local.db.InboxNotificationEntity).
              | Expected:
              |""".trimMargin() + _infoInboxNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingInboxNotifications)
        }
        // Fourteen columns, keyed by callId alone. The four nullable TEXT columns, acceptedAt,
        // connectedAt, endedAt and endReason, plus peerDisplayName, are the ones marked false.
        val _columnsCallSessions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCallSessions.put("callId", TableInfo.Column("callId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("peerUserId", TableInfo.Column("peerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("peerDisplayName", TableInfo.Column("peerDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("callerUserId", TableInfo.Column("callerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("calleeUserId", TableInfo.Column("calleeUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("isCaller", TableInfo.Column("isCaller", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("isVideo", TableInfo.Column("isVideo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("acceptedAt", TableInfo.Column("acceptedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("connectedAt", TableInfo.Column("connectedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("endedAt", TableInfo.Column("endedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("endReason", TableInfo.Column("endReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSessions.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCallSessions.add(TableInfo.Index("index_call_sessions_ownerUserId", false, listOf("ownerUserId"), listOf("ASC")))
        _indicesCallSessions.add(TableInfo.Index("index_call_sessions_ownerUserId_peerUserId", false, listOf("ownerUserId", "peerUserId"), listOf("ASC", "ASC")))
        // The status index stands alone, without ownerUserId. It matches the DDL's
        // index_call_sessions_status and must stay single-column in both places.
        _indicesCallSessions.add(TableInfo.Index("index_call_sessions_status", false, listOf("status"), listOf("ASC")))
        val _infoCallSessions: TableInfo = TableInfo("call_sessions", _columnsCallSessions, _foreignKeysCallSessions, _indicesCallSessions)
        val _existingCallSessions: TableInfo = read(connection, "call_sessions")
        if (!_infoCallSessions.equals(_existingCallSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |call_sessions(com.example.simplemessenger.data.local.db.CallSessionEntity).
              | Expected:
              |""".trimMargin() + _infoCallSessions + """
              |
              | Found:
              |""".trimMargin() + _existingCallSessions)
        }
        // Keyed by callId alone. acceptedAtMs and connectedAtMs are the only nullable time
        // columns, while endedAtMs, which two indices use, is required.
        val _columnsCallHistoryEntries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCallHistoryEntries.put("callId", TableInfo.Column("callId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("peerUserId", TableInfo.Column("peerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("peerDisplayName", TableInfo.Column("peerDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("isVideo", TableInfo.Column("isVideo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("startedAtMs", TableInfo.Column("startedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("acceptedAtMs", TableInfo.Column("acceptedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("connectedAtMs", TableInfo.Column("connectedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("endedAtMs", TableInfo.Column("endedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryEntries.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallHistoryEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallHistoryEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCallHistoryEntries.add(TableInfo.Index("index_call_history_entries_ownerUserId", false, listOf("ownerUserId"), listOf("ASC")))
        _indicesCallHistoryEntries.add(TableInfo.Index("index_call_history_entries_ownerUserId_endedAtMs", false, listOf("ownerUserId", "endedAtMs"), listOf("ASC", "ASC")))
        // The third index pairs ownerUserId with outcome. All three call-history indices are
        // non-unique, so several rows may share the same owner and outcome.
        _indicesCallHistoryEntries.add(TableInfo.Index("index_call_history_entries_ownerUserId_outcome", false, listOf("ownerUserId", "outcome"), listOf("ASC", "ASC")))
        val _infoCallHistoryEntries: TableInfo = TableInfo("call_history_entries", _columnsCallHistoryEntries, _foreignKeysCallHistoryEntries, _indicesCallHistoryEntries)
        val _existingCallHistoryEntries: TableInfo = read(connection, "call_history_entries")
        if (!_infoCallHistoryEntries.equals(_existingCallHistoryEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |call_history_entries(com.example.simplemessenger.data.local.db.CallHistoryEntryEntity).
              | Expected:
              |""".trimMargin() + _infoCallHistoryEntries + """
              |
              | Found:
              |""".trimMargin() + _existingCallHistoryEntries)
        }
        // The two-part key puts ownerUserId first and groupId second. ownerId is an ordinary
        // required column that is not in the key.
        val _columnsGroups: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroups.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("joinCode", TableInfo.Column("joinCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("ownerId", TableInfo.Column("ownerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("lastMessagePreview", TableInfo.Column("lastMessagePreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("lastMessageAt", TableInfo.Column("lastMessageAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("myRole", TableInfo.Column("myRole", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("canWrite", TableInfo.Column("canWrite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("allCanWrite", TableInfo.Column("allCanWrite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroups.add(TableInfo.Index("index_groups_ownerUserId", false, listOf("ownerUserId"), listOf("ASC")))
        _indicesGroups.add(TableInfo.Index("index_groups_ownerUserId_lastMessageAt", false, listOf("ownerUserId", "lastMessageAt"), listOf("ASC", "ASC")))
        val _infoGroups: TableInfo = TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups)
        val _existingGroups: TableInfo = read(connection, "groups")
        if (!_infoGroups.equals(_existingGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |groups(com.example.simplemessenger.data.local.db.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroups + """
              |
              | Found:
              |""".trimMargin() + _existingGroups)
        }
        // inviteId is TEXT at key position 2, which differs from the numeric ids in the other
        // two-part keys.
        val _columnsGroupInvites: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupInvites.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("inviteId", TableInfo.Column("inviteId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("ownerId", TableInfo.Column("ownerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("inviterId", TableInfo.Column("inviterId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("inviterName", TableInfo.Column("inviterName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInvites.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupInvites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupInvites: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupInvites.add(TableInfo.Index("index_group_invites_ownerUserId", false, listOf("ownerUserId"), listOf("ASC")))
        _indicesGroupInvites.add(TableInfo.Index("index_group_invites_ownerUserId_createdAt", false, listOf("ownerUserId", "createdAt"), listOf("ASC", "ASC")))
        val _infoGroupInvites: TableInfo = TableInfo("group_invites", _columnsGroupInvites, _foreignKeysGroupInvites, _indicesGroupInvites)
        val _existingGroupInvites: TableInfo = read(connection, "group_invites")
        if (!_infoGroupInvites.equals(_existingGroupInvites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_invites(com.example.simplemessenger.data.local.db.GroupInviteEntity).
              | Expected:
              |""".trimMargin() + _infoGroupInvites + """
              |
              | Found:
              |""".trimMargin() + _existingGroupInvites)
        }
        // The three-part key uses positions 1, 2 and 3 for ownerUserId, groupId and messageId,
        // matching the column order in the PRIMARY KEY clause.
        val _columnsGroupMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupMessages.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("messageId", TableInfo.Column("messageId", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("fromUserId", TableInfo.Column("fromUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("fromName", TableInfo.Column("fromName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // REAL here, while messages.fileSize is expected as INTEGER, so the two fileSize columns
        // have different affinities and must be changed separately.
        _columnsGroupMessages.put("fileSize", TableInfo.Column("fileSize", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("hasAttachment", TableInfo.Column("hasAttachment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_ownerUserId_groupId", false, listOf("ownerUserId", "groupId"), listOf("ASC", "ASC")))
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_ownerUserId_groupId_createdAt", false, listOf("ownerUserId", "groupId", "createdAt"), listOf("ASC", "ASC", "ASC")))
        val _infoGroupMessages: TableInfo = TableInfo("group_messages", _columnsGroupMessages, _foreignKeysGroupMessages, _indicesGroupMessages)
        val _existingGroupMessages: TableInfo = read(connection, "group_messages")
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_messages(com.example.simplemessenger.data.local.db.GroupMessageEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessages + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessages)
        }
        // The three-part key (ownerUserId, groupId, userId). Of the fourteen columns, seven are
        // nullable: name, login, invitedBy, invitedAt, respondedAt, bannedAt and the absent
        // DEFAULT-free optional fields listed here with notNull false.
        val _columnsGroupMembers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupMembers.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("userId", TableInfo.Column("userId", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("login", TableInfo.Column("login", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("avatarRevision", TableInfo.Column("avatarRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("canWrite", TableInfo.Column("canWrite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("invitedBy", TableInfo.Column("invitedBy", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("invitedAt", TableInfo.Column("invitedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("respondedAt", TableInfo.Column("respondedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("bannedAt", TableInfo.Column("bannedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("isOwner", TableInfo.Column("isOwner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMembers.add(TableInfo.Index("index_group_members_ownerUserId_groupId", false, listOf("ownerUserId", "groupId"), listOf("ASC", "ASC")))
        _indicesGroupMembers.add(TableInfo.Index("index_group_members_ownerUserId_groupId_status", false, listOf("ownerUserId", "groupId", "status"), listOf("ASC", "ASC", "ASC")))
        val _infoGroupMembers: TableInfo = TableInfo("group_members", _columnsGroupMembers, _foreignKeysGroupMembers, _indicesGroupMembers)
        val _existingGroupMembers: TableInfo = read(connection, "group_members")
        if (!_infoGroupMembers.equals(_existingGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_members(com.example.simplemessenger.data.local.db.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMembers + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMembers)
        }
        // Reached only when all fifteen tables matched. A true result carries no message, so null
        // is passed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table map is empty because no FTS tables are declared, and the view map is empty
   * because there are no views. Only the fifteen names listed are observed, so writes to a table
   * left out of this list would not wake observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "accounts", "contacts", "conversations", "messages", "message_attachments", "drafts", "sync_state", "feature_flags", "inbox_notifications", "call_sessions", "call_history_entries", "groups", "group_invites", "group_messages", "group_members")
  }

  /**
   * Deletes the rows of the fifteen listed tables but keeps the tables, their indices and
   * room_master_table. false tells Room there are no foreign keys to handle during the clear,
   * consistent with the empty foreign-key sets checked above.
   */
  public override fun clearAllTables() {
    super.performClear(false, "accounts", "contacts", "conversations", "messages", "message_attachments", "drafts", "sync_state", "feature_flags", "inbox_notifications", "call_sessions", "call_history_entries", "groups", "group_invites", "group_messages", "group_members")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares it needs. Room
   * matches these against the converters supplied to the database builder and reports an error
   * when a required one was not provided.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AccountDao::class, AccountDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageAttachmentDao::class, MessageAttachmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DraftDao::class, DraftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncStateDao::class, SyncStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeatureFlagDao::class, FeatureFlagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InboxNotificationDao::class, InboxNotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallSessionDao::class, CallSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallHistoryDao::class, CallHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupInviteDao::class, GroupInviteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMessageDao::class, GroupMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMemberDao::class, GroupMemberDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are needed, so the set is returned empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migration steps are defined, so moving an existing file from an older version to
   * 7 depends on migrations supplied through the builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO. The first call constructs it, and every later call returns that
   * same instance.
   */
  public override fun accountDao(): AccountDao = _accountDao.value

  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun messageAttachmentDao(): MessageAttachmentDao = _messageAttachmentDao.value

  public override fun draftDao(): DraftDao = _draftDao.value

  public override fun syncStateDao(): SyncStateDao = _syncStateDao.value

  public override fun featureFlagDao(): FeatureFlagDao = _featureFlagDao.value

  public override fun inboxNotificationDao(): InboxNotificationDao = _inboxNotificationDao.value

  public override fun callSessionDao(): CallSessionDao = _callSessionDao.value

  public override fun callHistoryDao(): CallHistoryDao = _callHistoryDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun groupInviteDao(): GroupInviteDao = _groupInviteDao.value

  public override fun groupMessageDao(): GroupMessageDao = _groupMessageDao.value

  /**
   * The last of the fifteen accessors. Like the others, it returns the single instance held by its
   * lazy field.
   */
  public override fun groupMemberDao(): GroupMemberDao = _groupMemberDao.value
}
