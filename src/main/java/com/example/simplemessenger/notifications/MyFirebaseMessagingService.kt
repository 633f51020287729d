/*
 * Handles Firebase Cloud Messaging for the messenger: it uploads new device tokens and turns
 * incoming data pushes into inbox entries and system notifications. onNewToken reads the stored
 * user id from the "jambo" preferences and sends the token on the application scope.
 * onMessageReceived branches on the "type" field: chat and group events signal chatRefreshSignals
 * and are written to InboxNotificationStore, calls raise a full-screen notification, and
 * everything else, including "message", reaches a generic notification path. Each show helper
 * creates its channel, builds an activity PendingIntent and posts with an id keyed by sender,
 * group, call or time, while the "active_peer_id" and "active_group_id" preferences suppress
 * notifications for an open chat.
 */
package com.example.simplemessenger.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.FcmTokenRequest
import com.example.simplemessenger.data.InboxNotificationStore
import com.example.simplemessenger.ui.ChatActivity
import com.example.simplemessenger.ui.ContactsActivity
import com.example.simplemessenger.ui.GroupChatActivity
import com.example.simplemessenger.ui.IncomingCallActivity
import com.example.simplemessenger.ui.LoginActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Does nothing when no positive user_id is stored or the token is blank, so a token issued
     * before login is not uploaded from here.
     */
    override fun onNewToken(token: String) {
        val prefs = getSharedPreferences("jambo", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", -1)
        if (userId <= 0 || token.isBlank()) return
        // ApiClient is initialised from preferences before the coroutine starts, so ApiClient.api
        // is set up when the request runs.
        ApiClient.initFromPrefs(this)
        // The upload runs on the application-wide scope, not one tied to this service. Any
        // exception is swallowed, so a failed upload is not retried here.
        SimpleMessengerApp.instance.applicationScope.launch {
            try {
                ApiClient.api.saveFcmToken(FcmTokenRequest(userId, token))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Unknown or empty types, and typed pushes missing their ids, skip every typed branch and fall
     * through to the generic notification at the end.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"].orEmpty()
        // A missing or non-numeric from_id or group_id parses to null, which disables the branches
        // that require it.
        val fromLogicalId = data["from_id"]?.toIntOrNull()
        val groupId = data["group_id"]?.toIntOrNull()

        // Для типа "message" после записи во входящие ниже показывается обычное уведомление
        if (type == "message" && fromLogicalId != null) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyNewMessageFrom(fromLogicalId)
            val rawTitle = data["title"].orEmpty()
            val fromNm = data["from_name"].orEmpty()
            // The title is the first non-blank value among title, from_name and the resource
            // default. For example, title "" with from_name "Ann" gives "Ann".
            val title = when {
                rawTitle.isNotBlank() -> rawTitle
                fromNm.isNotBlank() -> fromNm
                else -> getString(R.string.inbox_default_message_title)
            }
            // When encrypted is "1", the body field is ignored and the localized placeholder is
            // stored instead.
            val bodyPush = if (data["encrypted"] == "1") {
                getString(R.string.inbox_encrypted_placeholder)
            } else {
                // A missing or blank body is stored as an empty string.
                data["body"]?.takeIf { it.isNotBlank() }.orEmpty()
            }
            val fromNameStored = data["from_name"].orEmpty()
            val mid = data["message_id"]?.toIntOrNull()
            InboxNotificationStore.addFromPush(
                this,
                fromId = fromLogicalId,
                fromName = fromNameStored,
                title = title,
                body = bodyPush,
                messageId = mid
            )
        }

        // The invite is recorded and the refresh signal sent even for silent pushes. The return
        // keeps the generic path from posting a second notification.
        if (type == "group_invite" && fromLogicalId != null && groupId != null) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyGroupEvent(groupId)
            val fromName = data["from_name"].orEmpty()
            val groupName = data["group_name"] ?: getString(R.string.groups_title)
            InboxNotificationStore.addGroupInviteFromPush(this, fromLogicalId, fromName, groupId, groupName)
            val silentPush = data["silent"] == "1"
            if (!silentPush) {
                // The elvis fallbacks apply only to missing keys, so an empty title or body string
                // is shown as is, unlike the isNotBlank checks in the message branch.
                val title = data["title"] ?: getString(R.string.groups_invites_title)
                val body = data["body"] ?: getString(R.string.groups_push_invite_body)
                showGroupInviteNotification(title, body)
            }
            return
        }

        if (type == "group_message" && fromLogicalId != null && groupId != null) {
            SimpleMessengerApp.instance.chatRefreshSignals.notifyGroupEvent(groupId)
            val fromName = data["from_name"].orEmpty()
            val groupName = data["group_name"] ?: getString(R.string.groups_title)
            val body = data["body"].orEmpty()
            val mid = data["message_id"]?.toIntOrNull()
            InboxNotificationStore.addGroupMessageFromPush(
                this,
                fromLogicalId,
                fromName,
                groupId,
                groupName,
                body,
                mid
            )
            val silentPush = data["silent"] == "1"
            // A silent push, or a push for the group whose id is stored as active_group_id,
            // updates only the inbox and refresh signal.
            if (!silentPush && !shouldSuppressForActiveGroup(groupId)) {
                // The title prefers title over group_name, while the group name passed to the
                // intent falls back on its own.
                val title = data["title"] ?: data["group_name"] ?: getString(R.string.groups_title)
                val text = data["body"] ?: getString(R.string.inbox_open_chat_hint)
                showGroupMessageNotification(title, text, groupId, data["group_name"] ?: getString(R.string.groups_title))
            }
            return
        }

        // Call pushes ignore the silent flag and return early when call_id is absent.
        if (type == "call") {
            val callId = data["call_id"] ?: return
            // Only caller_name gets a visible fallback; caller_id and the fingerprint default to
            // empty strings.
            val callerName = data["caller_name"] ?: "Неизвестный"
            val callerId = data["caller_id"].orEmpty()
            val callerKeyFingerprint = data["caller_key_fingerprint"].orEmpty()
            val isVideo = data["video"] == "1"
            showIncomingCallNotification(callId, callerName, callerId, callerKeyFingerprint, isVideo)
            return
        }

        // "message" pushes that were written to the inbox above, and any unmatched push, are
        // handled here.
        val silent = data["silent"] == "1"
        if (!silent) {
            val title = data["title"] ?: "Jambo"
            val body = when {
                // These fallbacks are literal strings, while the inbox branch uses string
                // resources.
                data["encrypted"] == "1" -> "Зашифрованное сообщение"
                else -> data["body"] ?: "Новое сообщение"
            }
            // Suppression is checked only after the silent test and only when the sender is known,
            // so a push without from_id is always shown.
            if (fromLogicalId != null && shouldSuppressForActiveChat(fromLogicalId)) return
            showMessageNotification(title, body, fromLogicalId, data["from_name"])
        }
    }

    /**
     * A stored value of -1 (also the default when the key is absent) means no chat is open, so
     * nothing is suppressed.
     */
    private fun shouldSuppressForActiveChat(fromId: Int): Boolean {
        val prefs = getSharedPreferences("jambo", Context.MODE_PRIVATE)
        val active = prefs.getInt("active_peer_id", -1)
        return active != -1 && active == fromId
    }

    private fun shouldSuppressForActiveGroup(groupId: Int): Boolean {
        val prefs = getSharedPreferences("jambo", Context.MODE_PRIVATE)
        val active = prefs.getInt("active_group_id", -1)
        return active != -1 && active == groupId
    }

    private fun showMessageNotification(title: String, body: String, fromId: Int?, fromName: String?) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only on API 26 and above. Recreating an existing channel on each call
        // does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel("messages_channel", "Сообщения", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        val prefs = getSharedPreferences("jambo", Context.MODE_PRIVATE)
        val currentUserId = prefs.getInt("user_id", -1)
        val currentUserName = prefs.getString("user_name", "") ?: ""

        // The tap opens the sender's chat only when a user is logged in and the sender is known.
        // Otherwise it opens LoginActivity.
        val intent = if (currentUserId > 0 && fromId != null) {
            Intent(this, ChatActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("current_user_id", currentUserId)
                putExtra("current_user_name", currentUserName)
                putExtra("target_user_id", fromId)
                putExtra("target_user_name", fromName ?: title)
            }
        } else {
            Intent(this, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        // The same id serves as both the notification id and the PendingIntent request code. With
        // FLAG_UPDATE_CURRENT, a later push with that id replaces the extras. Without a sender,
        // the time in milliseconds is truncated to Int and masked with 0x7FFFFFFF to clear the
        // sign bit, so a truncated 0xFFFFFFFB becomes 2147483643.
        val notificationId = fromId?.let { MessageNotificationHelper.notificationIdForSender(it) }
            ?: (System.currentTimeMillis().toInt() and 0x7FFFFFFF)
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Only this builder sets DEFAULT_ALL, public lock-screen visibility and the message
        // category.
        val notification = NotificationCompat.Builder(this, "messages_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()

        notificationManager.notify(notificationId, notification)
    }

    private fun showGroupInviteNotification(title: String, body: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel("messages_channel", "Сообщения", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val prefs = getSharedPreferences("jambo", Context.MODE_PRIVATE)
        val currentUserId = prefs.getInt("user_id", -1)
        val currentUserName = prefs.getString("user_name", "") ?: ""
        // A logged-in user is sent to ContactsActivity with hub_page 1. Otherwise the tap opens
        // LoginActivity.
        val intent = if (currentUserId > 0) {
            Intent(this, ContactsActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("user_id", currentUserId)
                putExtra("user_name", currentUserName)
                putExtra("hub_page", 1)
            }
        } else {
            Intent(this, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
        // A time-based request code gives each invite its own PendingIntent instead of updating an
        // earlier one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt() and 0x7FFFFFFF,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "messages_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Hashing "invite_" plus the time gives each invite a fresh id, so invites stack rather
        // than replace each other.
        notificationManager.notify(("invite_" + System.currentTimeMillis()).hashCode(), notification)
    }

    private fun showGroupMessageNotification(title: String, body: String, groupId: Int, groupName: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel("messages_channel", "Сообщения", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val intent = Intent(this, GroupChatActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("group_id", groupId)
            putExtra("group_name", groupName)
        }
        // Using groupId as the request code means every notification for a group shares one
        // PendingIntent whose extras are refreshed.
        val pendingIntent = PendingIntent.getActivity(
            this,
            groupId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "messages_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The id is fixed per group, so group 42 always posts as 900042 and a new message replaces
        // that group's previous notification.
        notificationManager.notify(groupId + 900_000, notification)
    }

    private fun showIncomingCallNotification(
        callId: String,
        callerName: String,
        callerId: String,
        callerKeyFingerprint: String,
        isVideo: Boolean
    ) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel("calls_channel", "Звонки", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        val intent = Intent(this, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("call_id", callId)
            putExtra("caller_name", callerName)
            putExtra("caller_id", callerId)
            // The pushed key fingerprint reaches IncomingCallActivity under the extra name
            // expected_peer_fingerprint.
            putExtra("expected_peer_fingerprint", callerKeyFingerprint)
            putExtra("is_video", isVideo)
        }

        // callId.hashCode() is both the request code and the notification id, so a repeated push
        // for the same call updates a single notification.
        val pendingIntent = PendingIntent.getActivity(
            this,
            callId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The full-screen intent reuses the tap intent. setOngoing stops the user from swiping the
        // notification away, while auto-cancel removes it once tapped.
        val notification = NotificationCompat.Builder(this, "calls_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (isVideo) getString(R.string.incoming_video_call) else "Входящий звонок")
            .setContentText("От: $callerName")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setOngoing(true)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(callId.hashCode(), notification)
    }
}
