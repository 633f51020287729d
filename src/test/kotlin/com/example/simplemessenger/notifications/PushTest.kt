/*
 * Feeds data payloads of each push type straight into the app's Firebase messaging service and
 * checks what gets posted. For messages, invites and group messages it checks the channel, the
 * activity and extras of the tap intent, and the inbox entry the app records. For calls it checks
 * the full-screen intent. It also checks three more cases: no notification while the matching chat
 * or group chat is open, the login screen once the stored preferences are cleared, and the server
 * storing a new token. Posted notifications are read from the shadow NotificationManager, so
 * counts are checked after cancelAll clears them.
 */
package com.example.simplemessenger.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.domain.InboxNotificationEntry
import com.example.simplemessenger.ui.Chat
import com.example.simplemessenger.ui.ChatActivity
import com.example.simplemessenger.ui.ContactsActivity
import com.example.simplemessenger.ui.GroupChatActivity
import com.example.simplemessenger.ui.IncomingCallActivity
import com.example.simplemessenger.ui.LoginActivity
import com.example.simplemessenger.ui.callAs
import com.example.simplemessenger.ui.runnerServer
import com.example.simplemessenger.ui.signIn
import com.example.simplemessenger.ui.token
import com.example.simplemessenger.ui.until
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** P1: data messages handed to the service as the device hands them, and a new token. */
@RunWith(AppTestRunner::class)
class PushTest {
    /**
     * Built and created once per test instance, so onCreate has run before the first delivery.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    private val manager get() = appContext.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so every read sees what is posted at that moment.
     */
    private val notifications get() = shadowOf(manager).allNotifications

    /**
     * Wraps the pairs as the message's data map and calls onMessageReceived directly, so no
     * Firebase connection is involved.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("stub@fcm.googleapis.com").setData(mapOf(*data)).build())

    /**
     * The intent that tapping the notification would launch, read from the content PendingIntent's
     * shadow.
     */
    private fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntent

    /**
     * Blocks for the first value of the inbox flow. It is polled inside until because the entry
     * may appear after deliver returns.
     */
    private fun inbox(me: TestUser): List<InboxNotificationEntry> =
        runBlocking { SimpleMessengerApp.instance.appContainer.observeInboxNotificationsUseCase(me.id).first() }

    @Test fun messageNotifiesOpensTheChatOrLoginAndIsSilentWhileThatChatIsOpen() {
        val (me, peer) = runBlocking { newUser("Я") to newUser("Борис") }
        signIn(me, "Я")
        // Reused below with another message_id appended. mapOf keeps the last value for a repeated
        // key, so each later delivery is a distinct message.
        val message = arrayOf("type" to "message", "from_id" to "${peer.id}", "from_name" to "Борис", "encrypted" to "1", "message_id" to "5")
        deliver(*message)
        val posted = notifications.single()
        assertEquals("messages_channel", posted.channelId)
        // The -1 default would show up in the list if the target_user_id extra were missing.
        assertEquals(listOf(ChatActivity::class.java.name, peer.id), posted.tap().let { listOf(it.component?.className, it.getIntExtra("target_user_id", -1)) })
        until("inbox entry") { inbox(me).singleOrNull()?.let { it.fromUserId == peer.id && !it.read } == true }

        // Clears the posted list, so the count checks that follow start from zero.
        manager.cancelAll()
        // The chat with the peer stays open for this block, and the delivery inside it must post
        // nothing.
        Chat(me, peer.id, "Борис").use {
            deliver(*message, "message_id" to "6")
            assertEquals(0, notifications.size)
        }
        // commit() writes the cleared preferences before the next delivery, after which the tap is
        // expected to lead to LoginActivity.
        appContext.getSharedPreferences("jambo", Context.MODE_PRIVATE).edit().clear().commit()
        deliver(*message, "message_id" to "7")
        assertEquals(LoginActivity::class.java.name, notifications.last().tap().component?.className)
    }

    @Test fun groupInviteOpensTheGroupsPage() {
        val (me, owner) = runBlocking { newUser("Я") to newUser("Анна") }
        signIn(me, "Я")
        deliver("type" to "group_invite", "from_id" to "${owner.id}", "from_name" to "Анна", "group_id" to "41", "group_name" to "Клуб")
        val tap = notifications.single().tap()
        // The default 0 would fail the check, so hub_page must be set to 1 explicitly.
        assertEquals(listOf(ContactsActivity::class.java.name, 1), listOf(tap.component?.className, tap.getIntExtra("hub_page", 0)))
        until("invite entry") { inbox(me).singleOrNull()?.let { it.kind == "group_invite" && it.targetGroupId == 41 } == true }
    }

    @Test fun groupMessageOpensTheGroupChatAndIsSilentWhileItIsOpen() {
        val (me, owner) = runBlocking { newUser("Я") to newUser("Анна") }
        // The group is created through the server API as its owner, and me joins with its join
        // code. That makes me a real member of the group the push names.
        val group = JSONObject(callAs(owner.token(), "POST", "/api/groups", """{"name":"Клуб"}""")).getJSONObject("group")
        callAs(me.token(), "POST", "/api/groups/join", """{"code":"${group.getString("join_code")}"}""")
        signIn(me, "Я")
        val message = arrayOf("type" to "group_message", "from_id" to "${owner.id}", "from_name" to "Анна", "group_id" to "${group.getInt("id")}", "group_name" to "Клуб")
        deliver(*message)
        val tap = notifications.single().tap()
        assertEquals(listOf(GroupChatActivity::class.java.name, group.getInt("id")), listOf(tap.component?.className, tap.getIntExtra("group_id", -1)))
        until("group entry") { inbox(me).singleOrNull()?.kind == "group_message" }

        manager.cancelAll()
        // The group chat is built from the notification's own tap intent, so it is open for the
        // same group id.
        val chat = Robolectric.buildActivity(GroupChatActivity::class.java, tap).setup()
        deliver(*message, "message_id" to "2")
        // The delivery happened while the screen was resumed. Teardown comes before counting the
        // notifications.
        chat.pause().stop().destroy()
        assertEquals(0, notifications.size)
    }

    /**
     * No user is signed in here, so everything the incoming screen needs comes from the payload.
     */
    @Test fun callOpensTheFullScreenIncomingCall() {
        deliver("type" to "call", "call_id" to "77", "caller_id" to "12", "caller_name" to "Анна", "caller_key_fingerprint" to "AB12", "video" to "1")
        val posted = notifications.single()
        assertEquals("calls_channel", posted.channelId)
        val screen = shadowOf(posted.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
        // The payload's video value "1" must become an is_video extra of true, and
        // caller_key_fingerprint must arrive as expected_peer_fingerprint.
        assertEquals(listOf("77", "12", "AB12", true), listOf(screen.getStringExtra("call_id"), screen.getStringExtra("caller_id"), screen.getStringExtra("expected_peer_fingerprint"), screen.getBooleanExtra("is_video", false)))
    }

    @Test fun newTokenIsStoredByTheServer() {
        val me = runBlocking { newUser("Я") }
        signIn(me, "Я")
        // The token carries the user id, so the stored value can be matched to this user.
        service.onNewToken("token-${me.id}")
        val server = runnerServer()
        // The server's users map is private, so it is read by reflection, and each record's
        // getFcmToken is invoked reflectively too. until retries because the upload is not done
        // when onNewToken returns.
        val users = server.javaClass.getDeclaredField("users").apply { isAccessible = true }.get(server) as Map<*, *>
        until("token stored") { users[me.id]?.let { it.javaClass.getMethod("getFcmToken").invoke(it) } == "token-${me.id}" }
    }
}
