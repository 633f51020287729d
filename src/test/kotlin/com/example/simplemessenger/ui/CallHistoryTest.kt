/*
 * Creates two finished calls through the API: an unanswered voice call from b to me, and an
 * accepted video call from me to c. It then opens call history from the hub's drawer. It checks
 * syncing, the missed and video filters, and that tapping a row opens the chat with both users'
 * ids and names. It also checks clearing the history locally and on the server, and closing the
 * screen with the toolbar's navigation button. The hub is closed in finally even when a check
 * fails.
 */
package com.example.simplemessenger.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.CallAnswerRequest
import com.example.simplemessenger.data.CallEndRequest
import com.example.simplemessenger.data.CallInviteRequest
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.newUser
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class CallHistoryTest {
    /** [caller] calls [callee]; the callee accepts when [accepted]; then the caller hangs up. */
    private fun call(caller: TestUser, callee: TestUser, video: Boolean, accepted: Boolean) = runBlocking {
        caller.act()
        // The !! fails fast if the server returns no call id. Each request follows the act() of
        // the user who makes it.
        val id = ApiClient.api.callInvite(CallInviteRequest(caller.id, callee.id, video)).call_id!!
        // The answer is sent only when accepted. Otherwise the call ends unanswered, which the
        // history later shows as b's missed call.
        if (accepted) callee.act().also { ApiClient.api.callAnswer(CallAnswerRequest(id, "accept")) }
        caller.act()
        ApiClient.api.callEnd(CallEndRequest(id))
    }

    /**
     * Pairs each laid-out row's peer name with its row view, so checks can match rows by name and
     * click them.
     */
    private fun CallHistoryActivity.rows() = findViewById<RecyclerView>(R.id.rvCallHistory).laidOutRows().map { it.findViewById<TextView>(R.id.tvCallHistoryPeer).text.toString() to it }

    @Test
    fun historyIsSyncedFilteredOpensTheChatAndIsCleared() {
        val (me, b, c) = runBlocking { listOf(newUser("Ира"), newUser("Борис"), newUser("Вера")) }
        call(b, me, video = false, accepted = false)
        call(me, c, video = true, accepted = true)
        val hub = Hub(me, "Ира")
        try {
            val screen = hub.openFromDrawer<CallHistoryActivity>(R.id.btnDrawerCallHistory).get()
            // Sorted because only which calls are listed is checked, not their order.
            until("two calls") { screen.rows().map { it.first }.sorted() == listOf("Борис", "Вера") }
            screen.findViewById<View>(R.id.btnFilterMissedCalls).performClick()
            until("missed") { screen.rows().map { it.first } == listOf("Борис") }
            // The video filter replaces the missed one. If the two were combined, no row would
            // match, since c's call was answered.
            screen.findViewById<View>(R.id.btnFilterVideoCalls).performClick()
            until("video") { screen.rows().map { it.first } == listOf("Вера") }

            // After the video filter, the only row left is c's.
            screen.rows()[0].second.performClick()
            val chat = shadowOf(screen).nextStartedActivity
            assertEquals(ChatActivity::class.java.name, chat.component?.className)
            assertEquals(listOf(me.id, c.id), listOf(chat.getIntExtra("current_user_id", -1), chat.getIntExtra("target_user_id", -1)))
            assertEquals(listOf("Ира", "Вера"), listOf(chat.getStringExtra("current_user_name"), chat.getStringExtra("target_user_name")))

            // Clear all: here and on the server.
            screen.findViewById<MaterialToolbar>(R.id.toolbarCallHistory).menu.let { it.performIdentifierAction(it.getItem(0).itemId, 0) }
            until("cleared") { screen.rows().isEmpty() && screen.findViewById<View>(R.id.tvCallHistoryEmpty).visibility == View.VISIBLE }
            // The server's history must be empty as well, not only the list on screen.
            assertEquals(0, runBlocking { ApiClient.api.getCallHistory() }.items.size)
            // The navigation button is found as the toolbar's first ImageButton child, and
            // clicking it must finish the screen.
            screen.findViewById<MaterialToolbar>(R.id.toolbarCallHistory).let { t -> (0 until t.childCount).map(t::getChildAt).first { it is android.widget.ImageButton } }.performClick()
            assertEquals(true, screen.isFinishing)
        } finally {
            hub.close()
        }
    }
}
