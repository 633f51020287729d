/*
 * Declares the app's Room database over fifteen entity tables and hands out one shared instance of
 * it. get builds the database on its first call under a lock and caches it. It registers a chain
 * of migrations that Room runs in order to bring an on-disk file at any version from 1 to 6 up to
 * version 7. Each migration only adds tables, indexes or columns, so no step drops existing rows.
 * Callers reach the tables through the abstract DAO accessors, which Room implements.
 */
package com.example.simplemessenger.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version must equal the end version of the last migration registered in get. Raising it without
 * adding a matching Migration makes Room fail to open an existing file at the older version. With
 * exportSchema false, no schema file is written at build time.
 */
@Database(
    entities = [
        ContactEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        DraftEntity::class,
        FeatureFlagEntity::class,
        SyncStateEntity::class,
        AccountEntity::class,
        InboxNotificationEntity::class,
        CallSessionEntity::class,
        CallHistoryEntryEntity::class,
        GroupEntity::class,
        GroupInviteEntity::class,
        GroupMessageEntity::class,
        GroupMemberEntity::class,
        MessageAttachmentEntity::class
    ],
    version = 7,
    exportSchema = false
)
abstract class MessengerDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun draftDao(): DraftDao
    abstract fun featureFlagDao(): FeatureFlagDao
    abstract fun syncStateDao(): SyncStateDao
    abstract fun accountDao(): AccountDao
    abstract fun inboxNotificationDao(): InboxNotificationDao
    abstract fun callSessionDao(): CallSessionDao
    abstract fun callHistoryDao(): CallHistoryDao
    abstract fun groupDao(): GroupDao
    abstract fun groupInviteDao(): GroupInviteDao
    abstract fun groupMessageDao(): GroupMessageDao
    abstract fun groupMemberDao(): GroupMemberDao
    abstract fun messageAttachmentDao(): MessageAttachmentDao

    companion object {
        @Volatile
        private var INSTANCE: MessengerDatabase? = null

        /**
         * Version 2 adds inbox_notifications with a TEXT primary key. Column names, types,
         * nullability and indexes here must match the entity, or Room's schema check after
         * migrating rejects the file. IF NOT EXISTS leaves an already present table untouched.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `inbox_notifications` (
                        `id` TEXT NOT NULL,
                        `ownerUserId` INTEGER NOT NULL,
                        `fromUserId` INTEGER NOT NULL,
                        `fromName` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `createdAtMs` INTEGER NOT NULL,
                        `read` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Both indexes lead with ownerUserId, so SQLite can also use either one for
                // lookups by owner alone. Their second columns serve lookups that also narrow by
                // createdAtMs or by read.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_notifications_ownerUserId_createdAtMs` ON `inbox_notifications` (`ownerUserId`, `createdAtMs`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_notifications_ownerUserId_read` ON `inbox_notifications` (`ownerUserId`, `read`)")
            }
        }

        /**
         * Version 3 adds call_sessions keyed by callId alone, not by owner, so the table holds one
         * row per call id across all owners.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `call_sessions` (
                        `callId` INTEGER NOT NULL,
                        `ownerUserId` INTEGER NOT NULL,
                        `peerUserId` INTEGER NOT NULL,
                        `callerUserId` INTEGER NOT NULL,
                        `calleeUserId` INTEGER NOT NULL,
                        `isCaller` INTEGER NOT NULL,
                        `isVideo` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `acceptedAt` TEXT,
                        `connectedAt` TEXT,
                        `endedAt` TEXT,
                        `endReason` TEXT,
                        `updatedAtMs` INTEGER NOT NULL,
                        PRIMARY KEY(`callId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_sessions_ownerUserId` ON `call_sessions` (`ownerUserId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_sessions_ownerUserId_peerUserId` ON `call_sessions` (`ownerUserId`, `peerUserId`)")
                // status is indexed on its own, without ownerUserId, so lookups by status across
                // every owner can use it.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_sessions_status` ON `call_sessions` (`status`)")
            }
        }

        /**
         * Version 4 adds a nullable peerDisplayName to call_sessions, which reads as NULL on rows
         * that existed before. It also creates call_history_entries, whose times are INTEGER
         * columns ending in Ms where call_sessions uses TEXT.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `call_sessions` ADD COLUMN `peerDisplayName` TEXT")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `call_history_entries` (
                        `callId` INTEGER NOT NULL,
                        `ownerUserId` INTEGER NOT NULL,
                        `peerUserId` INTEGER NOT NULL,
                        `peerDisplayName` TEXT,
                        `direction` TEXT NOT NULL,
                        `isVideo` INTEGER NOT NULL,
                        `outcome` TEXT NOT NULL,
                        `startedAtMs` INTEGER NOT NULL,
                        `acceptedAtMs` INTEGER,
                        `connectedAtMs` INTEGER,
                        `endedAtMs` INTEGER NOT NULL,
                        `durationSeconds` INTEGER NOT NULL,
                        PRIMARY KEY(`callId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_entries_ownerUserId` ON `call_history_entries` (`ownerUserId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_entries_ownerUserId_endedAtMs` ON `call_history_entries` (`ownerUserId`, `endedAtMs`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_entries_ownerUserId_outcome` ON `call_history_entries` (`ownerUserId`, `outcome`)")
            }
        }

        /**
         * SQLite only accepts ADD COLUMN with NOT NULL when a default is given, so every
         * notification stored before version 5 gets kind 'peer_message'. targetGroupId is nullable
         * and reads as NULL on those rows.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `inbox_notifications` ADD COLUMN `kind` TEXT NOT NULL DEFAULT 'peer_message'")
                db.execSQL("ALTER TABLE `inbox_notifications` ADD COLUMN `targetGroupId` INTEGER")
                // Each group table leads its primary key with ownerUserId, so every local account
                // keeps its own copy of a group, invite, message or member. For example, groupId
                // 10 stored under owners 1 and 2 gives two separate rows.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `groups` (
                        `ownerUserId` INTEGER NOT NULL,
                        `groupId` INTEGER NOT NULL,
                        `name` TEXT NOT NULL,
                        `joinCode` TEXT NOT NULL,
                        `ownerId` INTEGER NOT NULL,
                        `memberCount` INTEGER NOT NULL,
                        `lastMessagePreview` TEXT,
                        `lastMessageAt` TEXT,
                        `myRole` TEXT NOT NULL,
                        `canWrite` INTEGER NOT NULL,
                        `allCanWrite` INTEGER NOT NULL,
                        `updatedAtMs` INTEGER NOT NULL,
                        PRIMARY KEY(`ownerUserId`, `groupId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_ownerUserId` ON `groups` (`ownerUserId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_groups_ownerUserId_lastMessageAt` ON `groups` (`ownerUserId`, `lastMessageAt`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `group_invites` (
                        `ownerUserId` INTEGER NOT NULL,
                        `inviteId` TEXT NOT NULL,
                        `groupId` INTEGER NOT NULL,
                        `groupName` TEXT NOT NULL,
                        `ownerId` INTEGER NOT NULL,
                        `inviterId` INTEGER NOT NULL,
                        `inviterName` TEXT,
                        `createdAt` TEXT,
                        `updatedAtMs` INTEGER NOT NULL,
                        PRIMARY KEY(`ownerUserId`, `inviteId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_invites_ownerUserId` ON `group_invites` (`ownerUserId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_invites_ownerUserId_createdAt` ON `group_invites` (`ownerUserId`, `createdAt`)")
                // Rows are unique per owner, group and messageId, so a messageId only has to be
                // unique within its group.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `group_messages` (
                        `ownerUserId` INTEGER NOT NULL,
                        `groupId` INTEGER NOT NULL,
                        `messageId` INTEGER NOT NULL,
                        `fromUserId` INTEGER NOT NULL,
                        `fromName` TEXT,
                        `text` TEXT NOT NULL,
                        `createdAt` TEXT NOT NULL,
                        `updatedAtMs` INTEGER NOT NULL,
                        PRIMARY KEY(`ownerUserId`, `groupId`, `messageId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_ownerUserId_groupId` ON `group_messages` (`ownerUserId`, `groupId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_ownerUserId_groupId_createdAt` ON `group_messages` (`ownerUserId`, `groupId`, `createdAt`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `group_members` (
                        `ownerUserId` INTEGER NOT NULL,
                        `groupId` INTEGER NOT NULL,
                        `userId` INTEGER NOT NULL,
                        `name` TEXT,
                        `login` TEXT,
                        `status` TEXT NOT NULL,
                        `canWrite` INTEGER NOT NULL,
                        `invitedBy` INTEGER,
                        `invitedAt` TEXT,
                        `respondedAt` TEXT,
                        `bannedAt` TEXT,
                        `isOwner` INTEGER NOT NULL,
                        `updatedAtMs` INTEGER NOT NULL,
                        PRIMARY KEY(`ownerUserId`, `groupId`, `userId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_members_ownerUserId_groupId` ON `group_members` (`ownerUserId`, `groupId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_members_ownerUserId_groupId_status` ON `group_members` (`ownerUserId`, `groupId`, `status`)")
            }
        }

        /**
         * Members stored before version 6 get avatarRevision 0, because a NOT NULL column added by
         * ALTER TABLE needs a default.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `group_members` ADD COLUMN `avatarRevision` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds attachment columns to group_messages. fileName and fileSize are nullable, while
         * hasAttachment is NOT NULL and so defaults to 0 on every message stored earlier.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `fileName` TEXT")
                db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `fileSize` REAL")
                db.execSQL("ALTER TABLE `group_messages` ADD COLUMN `hasAttachment` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Returns the one shared database, building it on the first call. The unlocked read
         * returns at once after INSTANCE is set. The second read inside synchronized stops two
         * threads that both saw null from each building a database. applicationContext keeps the
         * cached instance from holding an Activity or other short-lived context. The file is named
         * foundation.db. Every step from 1 to 7 must stay listed, because Room upgrades only along
         * a continuous chain of registered migrations.
         */
        fun get(context: Context): MessengerDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MessengerDatabase::class.java,
                    "foundation.db"
                )
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7
                    )
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
