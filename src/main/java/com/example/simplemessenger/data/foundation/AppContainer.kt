/*
 * Builds the app's object graph by hand from the application context. It creates one database
 * handle, one session prefs store and one legacy data source, and shares them among the
 * repositories that take them. Each repository is then wrapped in single-purpose use cases, and
 * one realtime event dispatcher is built over several repositories. Kotlin runs property
 * initializers top to bottom, so every dependency is declared above the properties that receive
 * it.
 */
package com.example.simplemessenger.data.foundation

import android.content.Context

import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.BanGroupMemberUseCase
import com.example.simplemessenger.domain.BootstrapChatThreadUseCase
import com.example.simplemessenger.domain.BootstrapFeatureFlagsUseCase
import com.example.simplemessenger.domain.BootstrapInboxNotificationsUseCase
import com.example.simplemessenger.domain.BootstrapSessionUseCase
import com.example.simplemessenger.domain.ClearCallHistoryUseCase
import com.example.simplemessenger.domain.ClearCallSessionUseCase
import com.example.simplemessenger.domain.ClearChatThreadUseCase
import com.example.simplemessenger.domain.ClearInboxNotificationsUseCase
import com.example.simplemessenger.domain.ClearSessionUseCase
import com.example.simplemessenger.domain.CreateGroupUseCase
import com.example.simplemessenger.domain.DeleteChatMessageUseCase
import com.example.simplemessenger.domain.DeleteGroupUseCase
import com.example.simplemessenger.domain.InviteUserToGroupUseCase
import com.example.simplemessenger.domain.IsFeatureEnabledUseCase
import com.example.simplemessenger.domain.JoinGroupByCodeUseCase
import com.example.simplemessenger.domain.LoadDraftUseCase
import com.example.simplemessenger.domain.MarkAllInboxNotificationsReadUseCase
import com.example.simplemessenger.domain.MergeChatChunkUseCase
import com.example.simplemessenger.domain.ObserveCallHistoryUseCase
import com.example.simplemessenger.domain.ObserveCallSessionUseCase
import com.example.simplemessenger.domain.ObserveChatMessagesUseCase
import com.example.simplemessenger.domain.ObserveContactsUseCase
import com.example.simplemessenger.domain.ObserveGroupInvitesUseCase
import com.example.simplemessenger.domain.ObserveGroupMembersUseCase
import com.example.simplemessenger.domain.ObserveGroupMessagesUseCase
import com.example.simplemessenger.domain.ObserveGroupsUseCase
import com.example.simplemessenger.domain.ObserveInboxNotificationsUseCase
import com.example.simplemessenger.domain.ObserveMissedCallCountUseCase
import com.example.simplemessenger.domain.RefreshContactsUseCase
import com.example.simplemessenger.domain.ReplaceChatSnapshotUseCase
import com.example.simplemessenger.domain.RespondGroupInviteUseCase
import com.example.simplemessenger.domain.SaveDraftUseCase
import com.example.simplemessenger.domain.SaveSessionUseCase
import com.example.simplemessenger.domain.SendGroupMessageUseCase
import com.example.simplemessenger.domain.SetGroupMemberMutedUseCase
import com.example.simplemessenger.domain.SetGroupMuteAllUseCase
import com.example.simplemessenger.domain.SyncCallHistoryUseCase
import com.example.simplemessenger.domain.SyncGroupDetailUseCase
import com.example.simplemessenger.domain.SyncGroupInvitesUseCase
import com.example.simplemessenger.domain.SyncGroupMessagesUseCase
import com.example.simplemessenger.domain.SyncGroupsUseCase
import com.example.simplemessenger.domain.UpsertCallSessionUseCase

/**
 * Takes any Context but keeps only its application context. Each container instance constructs its
 * own repositories and use cases.
 */
class AppContainer(
    context: Context,
) {
    /**
     * Holding the application context rather than the passed Context keeps an Activity from being
     * retained by every repository that stores it.
     */
    private val appContext = context.applicationContext
    /**
     * This single handle is passed to every repository below except the attachment repository.
     * Those repositories therefore read and write the same database instance.
     */
    private val database = MessengerDatabase.get(appContext)
    /**
     * Shared by the session and contacts repositories, so both work against one prefs store
     * instance.
     */
    private val sessionPrefsStore = SessionPrefsStore(appContext)
    /**
     * Shared by the contacts, chat and notifications repositories.
     */
    private val legacyFoundationDataSource = LegacyFoundationDataSource(appContext)

    val sessionRepository = DefaultSessionRepository(database, sessionPrefsStore)
    val featureFlagsRepository = DefaultFeatureFlagsRepository(database)
    /**
     * Contacts is the only repository here that receives all three shared sources plus the
     * application context.
     */
    val contactsRepository = DefaultContactsRepository(
        appContext,
        database,
        legacyFoundationDataSource,
        sessionPrefsStore,
    )
    val chatRepository = DefaultChatRepository(
        database,
        legacyFoundationDataSource,
    )
    val callsRepository = DefaultCallsRepository(database)
    val callHistoryRepository = DefaultCallHistoryRepository(database)
    val groupsRepository = DefaultGroupsRepository(appContext, database)
    val notificationsRepository = DefaultNotificationsRepository(database, legacyFoundationDataSource)
    /**
     * Built with no arguments and exposed as is. No use case or dispatcher in this container
     * receives it.
     */
    val attachmentRepository = DefaultAttachmentRepository()
    /**
     * Takes the calls and call-history repositories, so it must follow both. The realtime
     * dispatcher receives it directly.
     */
    val callOrchestrator = DefaultCallOrchestrator(
        callsRepository,
        callHistoryRepository,
    )

    /**
     * Each use case below takes exactly one repository, so a use case and its repository can be
     * swapped as a pair without touching the others.
     */
    val observeContactsUseCase = ObserveContactsUseCase(contactsRepository)
    val refreshContactsUseCase = RefreshContactsUseCase(contactsRepository)

    val observeChatMessagesUseCase = ObserveChatMessagesUseCase(chatRepository)
    val observeGroupsUseCase = ObserveGroupsUseCase(groupsRepository)
    val observeGroupInvitesUseCase = ObserveGroupInvitesUseCase(groupsRepository)
    val observeGroupMessagesUseCase = ObserveGroupMessagesUseCase(groupsRepository)
    val observeGroupMembersUseCase = ObserveGroupMembersUseCase(groupsRepository)

    /**
     * Call use cases split by repository: session observe, upsert and clear go to callsRepository,
     * while history, missed-count, sync and clear-history go to callHistoryRepository.
     */
    val observeCallSessionUseCase = ObserveCallSessionUseCase(callsRepository)
    val observeCallHistoryUseCase = ObserveCallHistoryUseCase(callHistoryRepository)
    val observeMissedCallCountUseCase = ObserveMissedCallCountUseCase(callHistoryRepository)
    val syncCallHistoryUseCase = SyncCallHistoryUseCase(callHistoryRepository)
    val upsertCallSessionUseCase = UpsertCallSessionUseCase(callsRepository)
    val clearCallSessionUseCase = ClearCallSessionUseCase(callsRepository)
    val clearCallHistoryUseCase = ClearCallHistoryUseCase(callHistoryRepository)
    /**
     * Every chat use case, including draft save and load, goes through the same chatRepository
     * instance.
     */
    val bootstrapChatThreadUseCase = BootstrapChatThreadUseCase(chatRepository)
    val replaceChatSnapshotUseCase = ReplaceChatSnapshotUseCase(chatRepository)
    val mergeChatChunkUseCase = MergeChatChunkUseCase(chatRepository)
    val deleteChatMessageUseCase = DeleteChatMessageUseCase(chatRepository)
    val clearChatThreadUseCase = ClearChatThreadUseCase(chatRepository)
    val saveDraftUseCase = SaveDraftUseCase(chatRepository)
    val loadDraftUseCase = LoadDraftUseCase(chatRepository)

    /**
     * All group operations, from sync through moderation and sending, share one groupsRepository.
     */
    val syncGroupsUseCase = SyncGroupsUseCase(groupsRepository)
    val syncGroupInvitesUseCase = SyncGroupInvitesUseCase(groupsRepository)
    val syncGroupMessagesUseCase = SyncGroupMessagesUseCase(groupsRepository)
    val syncGroupDetailUseCase = SyncGroupDetailUseCase(groupsRepository)
    val createGroupUseCase = CreateGroupUseCase(groupsRepository)
    val joinGroupByCodeUseCase = JoinGroupByCodeUseCase(groupsRepository)
    val inviteUserToGroupUseCase = InviteUserToGroupUseCase(groupsRepository)
    val respondGroupInviteUseCase = RespondGroupInviteUseCase(groupsRepository)
    val setGroupMuteAllUseCase = SetGroupMuteAllUseCase(groupsRepository)
    val setGroupMemberMutedUseCase = SetGroupMemberMutedUseCase(groupsRepository)
    val banGroupMemberUseCase = BanGroupMemberUseCase(groupsRepository)
    val deleteGroupUseCase = DeleteGroupUseCase(groupsRepository)
    val sendGroupMessageUseCase = SendGroupMessageUseCase(groupsRepository)

    /**
     * Inbox use cases all take notificationsRepository, which is backed by both the database and
     * the legacy data source.
     */
    val observeInboxNotificationsUseCase = ObserveInboxNotificationsUseCase(notificationsRepository)
    val bootstrapInboxNotificationsUseCase = BootstrapInboxNotificationsUseCase(notificationsRepository)
    val markAllInboxNotificationsReadUseCase = MarkAllInboxNotificationsReadUseCase(notificationsRepository)
    val clearInboxNotificationsUseCase = ClearInboxNotificationsUseCase(notificationsRepository)

    /**
     * Session and feature-flag use cases sit on repositories built at the top of the class, both
     * of which take the shared database.
     */
    val bootstrapSessionUseCase = BootstrapSessionUseCase(sessionRepository)
    val saveSessionUseCase = SaveSessionUseCase(sessionRepository)
    val clearSessionUseCase = ClearSessionUseCase(sessionRepository)
    val isFeatureEnabledUseCase = IsFeatureEnabledUseCase(featureFlagsRepository)
    val bootstrapFeatureFlagsUseCase = BootstrapFeatureFlagsUseCase(featureFlagsRepository)

    /**
     * Receives repositories and the orchestrator directly rather than use cases. It is declared
     * last because feature flags, chat, groups and the orchestrator must already be initialized
     * when it is constructed.
     */
    val realtimeEventDispatcher = RealtimeEventDispatcher(
        appContext,
        featureFlagsRepository,
        chatRepository,
        groupsRepository,
        callOrchestrator,
    )

    /**
     * Returns the same database instance the repositories were built with. Writes made through it
     * do not go through any repository.
     */
    fun getDatabase(): MessengerDatabase = database
}
