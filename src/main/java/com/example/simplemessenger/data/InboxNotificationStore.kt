package com.example.simplemessenger.data

import android.content.Context
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.GroupMessageCipher
import com.example.simplemessenger.domain.InboxNotificationEntry
import kotlinx.coroutines.launch

/**
 * Записи центра уведомлений, которые приносят push и realtime. Пишет через репозиторий уведомлений
 * контейнера (Room `inbox_notifications` и старая копия в prefs). Не suspend: onMessageReceived не
 * корутина, поэтому запись уходит в applicationScope.
 *
 * The id is built from kind, owner, peer or group and message id, so the push and the WebSocket copy
 * of one event land on the same row.
 */
object InboxNotificationStore {

    fun addFromPush(
        context: Context,
        fromId: Int,
        fromName: String,
        title: String,
        body: String,
        messageId: Int?,
    ) {
        add(context, "peer_message", fromId, fromName, title, body, fromId, messageId, null)
    }

    fun addGroupInviteFromPush(context: Context, fromId: Int, fromName: String, groupId: Int, groupName: String) {
        addGroupInvite(context, fromId, fromName, groupId, groupName)
    }

    fun addGroupMessageFromPush(
        context: Context,
        fromId: Int,
        fromName: String,
        groupId: Int,
        groupName: String,
        body: String,
        messageId: Int?,
    ) {
        addGroupMessage(context, fromId, fromName, groupId, groupName, body, messageId)
    }

    fun addGroupMessageFromRealtime(
        context: Context,
        fromId: Int,
        fromName: String,
        groupId: Int,
        groupName: String,
        text: String,
        messageId: Int,
    ) {
        addGroupMessage(context, fromId, fromName, groupId, groupName, text, messageId)
    }

    fun addGroupInviteFromRealtime(
        context: Context,
        inviterId: Int,
        inviterName: String,
        groupId: Int,
        groupName: String,
    ) {
        addGroupInvite(context, inviterId, inviterName, groupId, groupName)
    }

    private fun addGroupInvite(context: Context, fromId: Int, fromName: String, groupId: Int, groupName: String) {
        // One entry per group invite: no message id.
        add(
            context, "group_invite", fromId, fromName,
            groupName.ifBlank { context.getString(R.string.groups_invites_title) },
            context.getString(R.string.groups_push_invite_body),
            groupId, null, groupId,
        )
    }

    private fun addGroupMessage(
        context: Context,
        fromId: Int,
        fromName: String,
        groupId: Int,
        groupName: String,
        text: String,
        messageId: Int?,
    ) {
        // Group texts arrive encrypted ("GE2:…") and are never stored as such.
        val body = if (GroupMessageCipher.looksEncrypted(text)) {
            context.getString(R.string.inbox_encrypted_placeholder)
        } else {
            text
        }
        val shown = if (fromName.isNotBlank() && body.isNotBlank()) "$fromName: $body" else body
        add(
            context, "group_message", fromId, fromName,
            groupName.ifBlank { context.getString(R.string.groups_title) },
            shown, groupId, messageId, groupId,
        )
    }

    private fun add(
        context: Context,
        kind: String,
        fromId: Int,
        fromName: String,
        title: String,
        body: String,
        targetId: Int,
        messageId: Int?,
        targetGroupId: Int?,
    ) {
        val ownerId = context.getSharedPreferences("jambo", Context.MODE_PRIVATE).getInt("user_id", -1)
        if (ownerId <= 0) return
        val now = System.currentTimeMillis()
        // Without a message id the entry cannot be matched with another copy, so the time keeps it
        // apart.
        val idTail = messageId?.takeIf { it > 0 }?.toString() ?: if (kind == "group_invite") "" else "t$now"
        val entry = InboxNotificationEntry(
            id = "$kind:$ownerId:$targetId:$idTail",
            ownerUserId = ownerId,
            fromUserId = fromId,
            fromName = fromName,
            title = title,
            body = body,
            createdAtMs = now,
            read = false,
            kind = kind,
            targetGroupId = targetGroupId,
        )
        val app = SimpleMessengerApp.instance
        app.applicationScope.launch {
            app.appContainer.notificationsRepository.addOrMerge(entry)
        }
    }
}
