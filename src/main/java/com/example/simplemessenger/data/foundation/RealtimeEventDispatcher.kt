/*
 * Routes realtime JSON events to the chat, group and call layers of the messenger, with a plain
 * refresh signal as the fallback. handle reads the event type and passes the parsed object to one
 * handler. Each handler pulls peer or group ids out of the payload and then fires a refresh signal
 * on the app-wide chatRefreshSignals. Where the event carries enough data, the handler also writes
 * to a repository, the call orchestrator or the inbox notification store. Most handlers stop early
 * when no saved session exists. Private JsonObject extensions turn missing, null or mistyped
 * fields into defaults rather than exceptions.
 */
package com.example.simplemessenger.data.foundation

import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.InboxNotificationStore
import com.example.simplemessenger.data.MessageDto
import com.example.simplemessenger.domain.CallOrchestrator
import com.example.simplemessenger.domain.CallSessionSnapshot
import com.example.simplemessenger.domain.ChatRepository
import com.example.simplemessenger.domain.FeatureFlagsRepository
import com.example.simplemessenger.domain.GroupsRepository
import com.example.simplemessenger.ui.IncomingCallActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own, so events can be handled one after another with this single
 * instance; the current user is reloaded from SessionPrefsStore on each event.
 */
class RealtimeEventDispatcher(
    private val appContext: Context,
    private val featureFlagsRepository: FeatureFlagsRepository,
    private val chatRepository: ChatRepository,
    private val groupsRepository: GroupsRepository,
    private val callOrchestrator: CallOrchestrator,
) {
    /**
     * Suspends because some handlers switch to Dispatchers.IO or call suspending repositories;
     * callers must run it from a coroutine.
     */
    suspend fun handle(rawJson: String) {
        // With the flag off, every event is treated as a legacy payload that only signals a
        // refresh for its top-level from_id.
        if (!featureFlagsRepository.isEnabled("new_realtime_enabled")) {
            handleLegacyNotifyOnly(rawJson)
            return
        }

        // Malformed JSON, or JSON whose root is not an object, becomes null here instead of
        // throwing, and falls back to the legacy path.
        val root = runCatching { JsonParser.parseString(rawJson).asJsonObject }.getOrNull()
        if (root == null) {
            handleLegacyNotifyOnly(rawJson)
            return
        }

        // Newer payloads use event_type and older ones use type; a blank event_type lets type
        // decide.
        val eventType = root.string("event_type").ifBlank { root.string("type") }
        when (eventType) {
            "message_created", "new_message" -> handleMessageCreated(root)
            "message_deleted" -> handleMessageDeleted(root)
            "message_read" -> handleMessageRead(root)
            "typing_changed", "presence_changed" -> handleSignalOnly(root)
            // Call state: apply to the call orchestrator, then the same refresh signal as messages.
            "call_state_changed" -> handleCallStateChanged(root)
            "group_invite_received", "group_invite_responded", "group_member_updated", "group_deleted" -> handleGroupSignal(root)
            "group_message_created" -> handleGroupMessageCreated(root)
            else -> handleLegacyNotifyOnly(rawJson)
        }
    }

    /**
     * Signals the refresh first, then stores the message locally so the thread shows it without a
     * network fetch.
     */
    private suspend fun handleMessageCreated(root: JsonObject) {
        val payload = root.obj("payload")
        val messageJson = payload?.obj("message") ?: root.obj("message")
        // int() returns 0 when the key is missing, so a payload without peer_id gives 0 here and
        // the top-level from_id is not consulted.
        val peerId = payload?.int("peer_id") ?: root.int("from_id")
        if (peerId > 0) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyNewMessageFrom(peerId)
        }

        // Without a session there is no owner to file the message under, but the refresh signal
        // above has already fired.
        val session = SessionPrefsStore(appContext).load() ?: return
        val userId = session.userId
        val message = messageJson?.toMessageDto() ?: return
        // A payload peer_id takes priority; otherwise the peer is worked out from the sender and
        // recipient relative to the current user.
        val resolvedPeer = payload?.int("peer_id") ?: messagePeerId(userId, message)
        if (resolvedPeer <= 0) return

        // The repository merge runs on the IO dispatcher, so the caller's thread is not blocked by
        // storage work.
        withContext(Dispatchers.IO) {
            chatRepository.mergeThreadChunk(
                ownerUserId = userId,
                peerUserId = resolvedPeer,
                messages = listOf(message.toDomain(message.text)),
            )
        }
    }

    /**
     * Needs both a peer_id and a message_id in the payload; if either is zero or negative, nothing
     * is deleted and no signal is sent.
     */
    private suspend fun handleMessageDeleted(root: JsonObject) {
        val payload = root.obj("payload") ?: return
        val session = SessionPrefsStore(appContext).load() ?: return
        val userId = session.userId
        val peerId = payload.int("peer_id")
        val messageId = payload.int("message_id")
        if (peerId <= 0 || messageId <= 0) return
        withContext(Dispatchers.IO) {
            chatRepository.deleteMessage(userId, peerId, messageId)
        }
        // Sent only after the local delete has finished, so a chat that reloads on this signal
        // already sees the message gone.
        SimpleMessengerApp.instance.chatRefreshSignals.notifyNewMessageFrom(peerId)
    }

    private fun handleMessageRead(root: JsonObject) {
        // Тот же канал обновления, что и для новых сообщений.
        val payload = root.obj("payload")
        // Falls back to the top-level actor_id only when there is no payload object at all.
        val peerId = payload?.int("peer_id") ?: root.int("actor_id")
        if (peerId > 0) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyNewMessageFrom(peerId)
        }
    }

    private fun handleSignalOnly(root: JsonObject) {
        // typing/presence: только сигнал обновления чата с собеседником (без REST-запросов).
        val payload = root.obj("payload")
        val peerId = payload?.int("peer_id") ?: root.int("actor_id")
        if (peerId > 0) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyNewMessageFrom(peerId)
        }
    }

    /** Передаёт состояние звонка в [CallOrchestrator], затем шлёт сигнал обновления, как [handleSignalOnly]. */
    private suspend fun handleCallStateChanged(root: JsonObject) {
        // Requires payload.call with positive call, caller and callee ids and a saved session; any
        // gap drops the event silently.
        val payload = root.obj("payload") ?: return
        val callJson = payload.obj("call") ?: return
        val session = SessionPrefsStore(appContext).load() ?: return
        val userId = session.userId
        val callId = callJson.int("call_id")
        val callerId = callJson.int("caller_id")
        val calleeId = callJson.int("callee_id")
        if (callId <= 0 || callerId <= 0 || calleeId <= 0) return

        // The peer is whichever side is not the current user: user 5 with caller 5 and callee 9
        // gets peer 9 and an outgoing call.
        val peerId = if (userId == callerId) calleeId else callerId
        val outgoingForUser = userId == callerId
        val isVideo = callJson.boolFlag("is_video")
        val status = callJson.string("status")
        val acceptedAt = callJson.optionalStr("accepted_at")
        val connectedAt = callJson.optionalStr("connected_at")
        val endedAt = callJson.optionalStr("ended_at")
        val endReason = callJson.optionalStr("end_reason")

        // The orchestrator gets the full snapshot before any screen opens, so an incoming screen
        // that reads orchestrator state sees this call.
        callOrchestrator.applyRealtimeState(
            CallSessionSnapshot(
                callId,
                userId,
                peerId,
                null,
                callerId,
                calleeId,
                outgoingForUser,
                isVideo,
                status,
                acceptedAt,
                connectedAt,
                endedAt,
                endReason,
            ),
        )

        // A call that rings for this user opens the incoming screen with the extras the push gives it.
        if (status == "ringing" && !outgoingForUser) {
            appContext.startActivity(Intent(appContext, IncomingCallActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
                // reuses an existing incoming-call screen on top of the stack.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("call_id", callId.toString())
                // Without caller_name in the payload, a fixed placeholder name is shown.
                putExtra("caller_name", callJson.optionalStr("caller_name") ?: "Неизвестный")
                putExtra("caller_id", callerId.toString())
                putExtra("expected_peer_fingerprint", callJson.optionalStr("caller_key_fingerprint").orEmpty())
                putExtra("is_video", isVideo)
            })
        }

        // The refresh signal uses payload.peer_id or actor_id from the event, not the peer worked
        // out from the call ids.
        handleSignalOnly(root)
    }

    /**
     * Signals the group first, then refreshes group data, then may add an inbox entry for another
     * member's message.
     */
    private suspend fun handleGroupMessageCreated(root: JsonObject) {
        val payload = root.obj("payload") ?: return
        val groupId = payload.int("group_id")
        if (groupId > 0) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyGroupEvent(groupId)
        }
        val session = SessionPrefsStore(appContext).load() ?: return
        val userId = session.userId
        // Sync failures are swallowed so that the inbox notification below is still recorded; if
        // syncGroupMessages throws, syncGroups is skipped.
        runCatching {
            groupsRepository.syncGroupMessages(userId, groupId)
            groupsRepository.syncGroups(userId)
        }
        val message = payload.obj("message")
        val fromId = message?.int("from_id") ?: root.int("actor_id")
        // Messages the current user sent and events without a group id never create an inbox
        // entry.
        if (fromId > 0 && fromId != userId && groupId > 0) {
            InboxNotificationStore.addGroupMessageFromRealtime(
                context = appContext,
                fromId = fromId,
                fromName = message?.string("from_name").orEmpty(),
                groupId = groupId,
                groupName = payload.string("group_name"),
                text = message?.string("text").orEmpty(),
                messageId = message?.int("id") ?: 0,
            )
        }
    }

    /**
     * Serves invites, membership changes and deletions alike, because each can change the group
     * list, the pending invites or a group's details.
     */
    private suspend fun handleGroupSignal(root: JsonObject) {
        val payload = root.obj("payload") ?: return
        val groupId = payload.int("group_id")
        val session = SessionPrefsStore(appContext).load() ?: return
        val userId = session.userId
        if (groupId > 0) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyGroupEvent(groupId)
        }
        runCatching {
            groupsRepository.syncGroups(userId)
            groupsRepository.syncInvites(userId)
            if (groupId > 0) {
                // The detail sync runs only for a known group id; the list and invite syncs always
                // run.
                groupsRepository.syncGroupDetail(userId, groupId)
            }
        }

        val type = root.string("event_type")
        // The type is read from event_type only, and only a received invite adds an inbox entry.
        if (type == "group_invite_received" && groupId > 0) {
            InboxNotificationStore.addGroupInviteFromRealtime(
                context = appContext,
                inviterId = payload.int("inviter_id"),
                inviterName = payload.string("inviter_name"),
                groupId = groupId,
                groupName = payload.string("group_name"),
            )
        }
    }

    /**
     * Any parse or type failure is logged and ignored, so a bad legacy payload never propagates
     * out of handle.
     */
    private fun handleLegacyNotifyOnly(rawJson: String) {
        try {
            val fromId = JsonParser.parseString(rawJson).asJsonObject.int("from_id")
            if (fromId > 0) {
                SimpleMessengerApp.instance.chatRefreshSignals.notifyNewMessageFrom(fromId)
            }
        } catch (e: Exception) {
            Log.w("RealtimeDispatcher", "legacy parse: ${e.message}")
        }
    }

    /**
     * Example: with owner 5, a message from 5 to 9 yields 9 and one from 9 to 5 yields 9; a
     * message involving neither yields 0, which the caller rejects.
     */
    private fun messagePeerId(ownerUserId: Int, message: MessageDto): Int =
        when (ownerUserId) {
            message.from_id -> message.to_id
            message.to_id -> message.from_id
            else -> 0
        }

    /**
     * A missing or null value becomes an empty string.
     */
    private fun JsonObject.string(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()

    /**
     * Missing, null or non-numeric values all become 0, which is why callers treat any id at or
     * below zero as absent.
     */
    private fun JsonObject.int(name: String): Int =
        runCatching { get(name)?.asInt ?: 0 }.getOrDefault(0)

    /**
     * Returns null for a missing key and for any value that is not a JSON object, such as a string
     * or an array.
     */
    private fun JsonObject.obj(name: String): JsonObject? =
        get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Unlike string(), this keeps null for a missing or null value and does not trim.
     */
    private fun JsonObject.optionalStr(name: String): String? =
        get(name)?.let { el ->
            runCatching { if (el.isJsonNull) null else el.asString }.getOrNull()
        }

    /**
     * Missing, null or unparseable values all read as false.
     */
    private fun JsonObject.boolFlag(name: String): Boolean =
        get(name)?.let { el ->
            runCatching { if (el.isJsonNull) false else el.asBoolean }.getOrDefault(false)
        } ?: false

    /**
     * Returns null unless id, from_id and to_id are positive and created_at is present, so
     * incomplete messages are never merged into a thread.
     */
    private fun JsonObject.toMessageDto(): MessageDto? {
        val id = int("id")
        val fromId = int("from_id")
        val toId = int("to_id")
        val createdAt = string("created_at")
        if (id <= 0 || fromId <= 0 || toId <= 0 || createdAt.isBlank()) return null
        return MessageDto(
            id = id,
            from_id = fromId,
            to_id = toId,
            text = string("text"),
            created_at = createdAt,
            file_name = get("file_name")?.let { el ->
                runCatching { if (el.isJsonNull) null else el.asString }.getOrNull()
            },
            file_size = get("file_size")?.let { el ->
                runCatching { if (el.isJsonNull) null else el.asDouble }.getOrNull()
            },
            has_attachment = get("has_attachment")?.let { el ->
                runCatching { if (el.isJsonNull) false else el.asBoolean }.getOrDefault(false)
            } ?: false,
            is_read = get("is_read")?.let { el ->
                runCatching { if (el.isJsonNull) false else el.asBoolean }.getOrDefault(false)
            } ?: false,
        )
    }
}
