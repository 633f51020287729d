/*
 * Checks the notification center opened from the hub drawer. Entries come from live group events
 * and from InboxNotificationStore.addFromPush, are listed newest first with an unread marker, and
 * each one starts its own screen. Leaving and returning marks every entry read, the toolbar menu
 * clears the inbox, and the navigation button closes the screen. rows lays out the list and pairs
 * each body text with its row.
 */
package com.example.simplemessenger.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.data.InboxNotificationStore
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NotificationsTest {
    /**
     * Lays the list out each time it is called, so the rows reflect the adapter's current data.
     */
    private fun NotificationsActivity.rows() = findViewById<RecyclerView>(R.id.rvNotifications).laidOutRows()
        .map { it.findViewById<TextView>(R.id.tvInboxBody).text.toString() to it }

    /**
     * True only when the unread marker is VISIBLE; INVISIBLE and GONE both count as read.
     */
    private fun View.unread() = findViewById<View>(R.id.viewInboxUnread).visibility == View.VISIBLE

    /** A 1:1 message from [fromId] as the push service hands it to the inbox. */
    private fun push(fromId: Int, body: String, messageId: Int) = InboxNotificationStore.addFromPush(appContext, fromId, "Борис", "Борис", body, messageId)

    @Test
    fun entriesNewestFirstUnreadAndEachOpensItsScreen() {
        // newUser is called inside runBlocking.
        val (me, b) = runBlocking { listOf(newUser("Ника"), newUser("Борис")) }
        val (mt, bt) = me.token() to b.token()
        val hub = Hub(me, "Ника")
        try {
            val screen = hub.openFromDrawer<NotificationsActivity>(R.id.btnDrawerNotificationCenter).get()
            // Борис's group: an invite, then (Ника joined by its code) a message, both by realtime; then a 1:1 push.
            val group = JSONObject(callAs(bt, "POST", "/api/groups", """{"name":"Клуб"}""")).getJSONObject("group")
            val groupId = group.getInt("id")
            callAs(bt, "POST", "/api/groups/$groupId/invite", """{"user_id":${me.id}}""")
            // The invite reaches the open screen live, with no reload.
            until("invite entry") { screen.rows().size == 1 }
            callAs(mt, "POST", "/api/groups/join", """{"code":"${group.getString("join_code")}"}""")
            callAs(bt, "POST", "/api/groups/$groupId/messages", """{"text":"всем привет"}""")
            // The first user joins by code before the owner posts, so the group message reaches
            // them.
            until("group message entry") { screen.rows().size == 2 }
            // The 1:1 entry enters through the inbox store directly, as a push would.
            push(b.id, "Как дела?", 1)
            until("three entries") { screen.rows().size == 3 }
            val rows = screen.rows()
            // Newest first: the push, then the group message prefixed with its sender, then the
            // invite.
            assertEquals(listOf("Как дела?", "Борис: всем привет", str(R.string.groups_push_invite_body)), rows.map { it.first })
            assertEquals(listOf(true, true, true), rows.map { it.second.unread() })

            rows[0].second.performClick()
            val chat = shadowOf(screen).nextStartedActivity
            assertEquals(ChatActivity::class.java.name, chat.component?.className)
            // The chat extras must carry the first user as the current user and the sender as the
            // target.
            assertEquals(listOf(me.id, b.id), listOf(chat.getIntExtra("current_user_id", -1), chat.getIntExtra("target_user_id", -1)))
            rows[1].second.performClick()
            val groupChat = shadowOf(screen).nextStartedActivity
            assertEquals(GroupChatActivity::class.java.name, groupChat.component?.className)
            assertEquals(groupId to "Клуб", groupChat.getIntExtra("group_id", -1) to groupChat.getStringExtra("group_name"))
            rows[2].second.performClick()
            val groupsPage = shadowOf(screen).nextStartedActivity
            assertEquals(ContactsActivity::class.java.name, groupsPage.component?.className)
            // The invite entry opens the hub on page 1, the groups page.
            assertEquals(1, groupsPage.getIntExtra("hub_page", 0))
        } finally {
            hub.close()
        }
    }

    @Test
    fun leavingMarksAllReadAndClearEmptiesTheInbox() {
        val (me, b) = runBlocking { listOf(newUser("Лиза"), newUser("Борис")) }
        val hub = Hub(me, "Лиза")
        try {
            push(b.id, "Первое", 1)
            push(b.id, "Второе", 2)
            val controller = hub.openFromDrawer<NotificationsActivity>(R.id.btnDrawerNotificationCenter)
            until("two unread") { controller.get().rows().let { r -> r.size == 2 && r.all { it.second.unread() } } }
            // Pausing and resuming counts as leaving the screen and coming back, which must mark
            // both entries read.
            controller.pause().resume()
            until("all read") { controller.get().rows().let { r -> r.size == 2 && r.none { it.second.unread() } } }

            // Runs the toolbar menu's first item, which must empty the list and show the empty
            // view.
            controller.get().findViewById<MaterialToolbar>(R.id.toolbarNotifications).menu.let { it.performIdentifierAction(it.getItem(0).itemId, 0) }
            until("cleared") { controller.get().rows().isEmpty() && controller.get().findViewById<View>(R.id.tvNotificationsEmpty).visibility == View.VISIBLE }
            // The toolbar's navigation button closes the screen.
            controller.get().findViewById<MaterialToolbar>(R.id.toolbarNotifications).let { t -> (0 until t.childCount).map(t::getChildAt).first { it is android.widget.ImageButton } }.performClick()
            assertEquals(true, controller.get().isFinishing)
        } finally {
            hub.close()
        }
    }
}
