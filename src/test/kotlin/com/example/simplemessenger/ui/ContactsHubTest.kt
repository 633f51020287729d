/*
 * Tests the contacts hub: a list synced from the server, ordered with unread and online marks and
 * kept live by poll and socket; its offline and failed states; avatar loading in a rebound row;
 * the empty list and an expired session; search by id and adding; removing and blocking through a
 * row's menu; and the handover from the blocked screen. Users, messages and contacts are created
 * straight through the server API, and the Hub fixture drives the activity. Results are checked on
 * screen and again through ApiClient with the signed-in token.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.MenuItem
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.view.isVisible
import android.widget.ListView
import android.widget.TextView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.data.UserIdFormatter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Duration

@RunWith(AppTestRunner::class)
class ContactsHubTest {
    @Test
    fun contactsListIsSyncedOrderedAndKeptLive() {
        // Three users. Ася is the one signed in, Борис is her contact, and Вера is not.
        val (me, b, c) = runBlocking { listOf(newUser("Ася"), newUser("Борис"), newUser("Вера")) }
        val (bt, ct) = b.token() to c.token()
        // Ася adds Борис as a contact.
        callAs(me.token(), "POST", "/api/contacts", """{"peer_id":${b.id}}""")
        // Вера, who is not a contact, writes to Ася and still gets a row.
        callAs(ct, "POST", "/api/messages", """{"from_id":${c.id},"to_id":${me.id},"text":"привет"}""")
        // Борис pings, so his row shows him as online.
        callAs(bt, "POST", "/api/ping", """{"user_id":${b.id}}""")
        val hub = Hub(me, "Ася")
        try {
            // Вера wrote last (newest conversation first, unread, preview); Борис is online.
            until("two rows") { hub.rows().map { it.first } == listOf("Вера", "Борис") }
            // The row views are destructured in display order.
            val (vera, boris) = hub.rows().map { it.second }
            assertEquals(View.VISIBLE, vera.findViewById<View>(R.id.viewUnreadDot).visibility)
            assertEquals(View.VISIBLE, vera.findViewById<View>(R.id.tvLastPreview).visibility)
            assertEquals(View.GONE, boris.findViewById<View>(R.id.viewUnreadDot).visibility)
            assertEquals(str(R.string.status_online), boris.findViewById<TextView>(R.id.tvStatus).text.toString())
            // With rows to show, the status area is hidden.
            assertEquals(View.GONE, hub.view<View>(R.id.contactsStatusWrap).visibility)

            // Paused, the 3 s poll stops; Борис's message reaches the list by the realtime socket alone.
            hub.controller.pause()
            // Sent while the hub is paused. It must bring Борис to the top with an unread dot.
            callAs(bt, "POST", "/api/messages", """{"from_id":${b.id},"to_id":${me.id},"text":"а я?"}""")
            // The wait gets a larger 6_000 argument than the other checks.
            until("Борис first, unread, by realtime", 6_000) {
                hub.rows().let { it[0].first == "Борис" && it[0].second.findViewById<View>(R.id.viewUnreadDot).isVisible }
            }
            hub.controller.resume()

            // Server gone: the poll shows offline. A server that answers an error: the failed state.
            withServerDown { port ->
                until("offline") { hub.view<TextView>(R.id.tvContactsEmpty).text == str(R.string.contacts_offline) }
                // A server bound to the freed port answers every path with 400 and a failure body,
                // so the hub reaches a server that replies with an error.
                val failing = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                failing.createContext("/") { ex ->
                    val body = """{"success":false,"error":"bad_request"}""".toByteArray()
                    ex.responseHeaders.add("Content-Type", "application/json")
                    ex.sendResponseHeaders(400, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                failing.start()
                try {
                    // Pausing and resuming makes the hub load again, now against the failing
                    // server.
                    hub.controller.pause().resume()
                    until("failed") {  hub.view<TextView>(R.id.tvContactsEmpty).text == str(R.string.contacts_load_failed) }
                } finally {
                    // The failing server is stopped without delay before leaving the block.
                    failing.stop(0)
                }
            }
        } finally {
            hub.close()
        }
    }

    @Test
    fun aRowReboundToAContactWithoutAvatarKeepsThePlaceholder() {
        val (me, b) = runBlocking { listOf(newUser("Ася"), newUser("Борис")) }
        // A 64×48 PNG. Its intrinsic width of 64 tells his avatar apart from the placeholder.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Builds the multipart body with the PNG as the file part.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "a.png", png.toByteArray().toRequestBody("image/png".toMediaType())).build()
        // Uploads it as Борис's avatar with his token. The response body is closed unread.
        OkHttpClient().newCall(Request.Builder().url(ApiClient.currentBaseUrl.trimEnd('/') + "/api/user/avatar")
            .header("Authorization", "Bearer ${b.token()}").post(upload).build()).execute().close()
        callAs(me.token(), "POST", "/api/contacts", """{"peer_id":${b.id}}""")
        val hub = Hub(me, "Ася")
        try {
            // Борис's contact record as the contacts API returns it.
            val boris = runBlocking { ApiClient.api.getContacts() }.single()
            // Creates a holder, adds its view to the window, lays it out at 1080×200 and binds
            // position 0.
            fun bound(adapter: ContactsAdapter) = adapter.onCreateViewHolder(FrameLayout(hub.act), 0).also { holder ->
                (hub.act.window.decorView as ViewGroup).addView(holder.itemView)
                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
                holder.itemView.layout(0, 0, 1080, 200)
                adapter.onBindViewHolder(holder, 0)
            }
            // A row bound to Борис, his avatar loading, is bound at once to a contact without one.
            val adapter = ContactsAdapter(listOf(boris), {}, {}, {})
            // The first row is bound to Борис, which starts his avatar load.
            val row = bound(adapter)
            // The same holder is rebound at once to a copy with avatar_revision 0.
            adapter.updateData(listOf(boris.copy(avatar_revision = 0)))
            adapter.onBindViewHolder(row, 0)
            // Another row bound to Борис after it: once his avatar shows there, the first load has had its time.
            val control = bound(ContactsAdapter(listOf(boris), {}, {}, {}))
            // A control row bound to Борис afterwards shows the 64-px avatar, so the first load
            // has had time to finish too.
            until("control loaded") { control.ivContactAvatar.drawable.intrinsicWidth == 64 }
            // Main-looper time and wall time both advance for 1 s in 100 ms steps, so any late
            // result of the first load gets delivered.
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
            // The rebound row still shows the launcher placeholder, compared by intrinsic width.
            assertEquals(hub.act.getDrawable(R.mipmap.ic_launcher)!!.intrinsicWidth, row.ivContactAvatar.drawable.intrinsicWidth)
        } finally {
            hub.close()
        }
    }

    @Test
    fun emptyListAndExpiredSession() {
        val hub = Hub(runBlocking { newUser("Один") }, "Один")
        try {
            // A new user has no contacts, so the empty text is shown.
            until("empty") { hub.view<TextView>(R.id.tvContactsEmpty).text == str(R.string.contacts_empty) }
        } finally {
            hub.close()
        }
        // A token the server does not know: 401 → LoginActivity, the task cleared.
        val me = runBlocking { newUser("Просрочен") }
        val hub2 = Hub(me, "Просрочен")
        // Set after hub2 is built, so only the reload below uses the bad token.
        ApiClient.setAccessToken("expired-token")
        try {
            // Pausing and resuming makes the hub load again, this time with the unknown token.
            hub2.controller.pause().resume()
            until("login") { hub2.act.isFinishing }
            // Drains every started activity and keeps the last one, which must be the login
            // screen.
            val next = generateSequence { shadowOf(hub2.act).nextStartedActivity }.last()
            assertEquals(LoginActivity::class.java.name, next.component?.className)
            // CLEAR_TASK must be among the intent's flags; other flags may be set too.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        } finally {
            hub2.close()
        }
    }

    @Test
    fun findUserByIdAndAdd() {
        val (me, t) = runBlocking { listOf(newUser("Ищу"), newUser("Тимур")) }
        val hub = Hub(me, "Ищу")
        try {
            hub.view<View>(R.id.btnMenuSearch).performClick()
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            val input = sheet.findViewById<EditText>(R.id.edtUserIdSearch)!!
            val card = sheet.findViewById<View>(R.id.cardSearchResult)!!
            fun search(text: String) {
                input.setText(text)
                sheet.findViewById<View>(R.id.btnSheetSearch)!!.performClick()
            }
            // Not an id, so it is rejected with invalid_id.
            search("abc")
            assertEquals(str(R.string.invalid_id), ShadowToast.getTextOfLatestToast())
            // One's own id in display form is refused, and no result card is shown.
            search(UserIdFormatter.formatDisplayId(me.id))
            assertEquals(str(R.string.cannot_add_self), ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, card.visibility)
            // Another user's display id brings up the result card with his name.
            search(UserIdFormatter.formatDisplayId(t.id))
            until("found") { card.visibility == View.VISIBLE }
            assertEquals("Тимур", sheet.findViewById<TextView>(R.id.tvSheetResultName)!!.text.toString())
            sheet.findViewById<View>(R.id.btnSheetAddContact)!!.performClick()
            // Adding confirms with a toast and closes the sheet.
            until("added") { ShadowToast.getTextOfLatestToast() == str(R.string.contact_added) && !sheet.isShowing }
            until("listed") { hub.rows().map { it.first } == listOf("Тимур") }
            // The server's contact list holds exactly Тимур.
            assertEquals(listOf(t.id), runBlocking { ApiClient.api.getContacts() }.map { it.id })
        } finally {
            hub.close()
        }
    }

    /** Opens the row's menu (menu_contact_item, an androidx PopupMenu), taps [itemId] in its list, confirms. */
    private fun pickFromRowMenu(row: View, itemId: Int) {
        row.findViewById<View>(R.id.btnContactMenu).performClick()
        // The popup's list is taken from the latest popup window.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The position is found by item id among the adapter's MenuItem entries. first throws if
        // the id is absent.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(null, pos, list.adapter.getItemId(pos))
        // Every item used here asks for confirmation, which is accepted.
        confirmLatestDialog()
    }

    @Test
    fun removeContactTakesTheConversation() {
        val (me, b) = runBlocking { listOf(newUser("Удаляю"), newUser("Борис")) }
        // Only a message links the two, and no contact is added.
        callAs(b.token(), "POST", "/api/messages", """{"from_id":${b.id},"to_id":${me.id},"text":"привет"}""")
        val hub = Hub(me, "Удаляю")
        try {
            until("listed") { hub.rows().size == 1 }
            pickFromRowMenu(hub.rows()[0].second, R.id.action_remove_contact)
            // The row is gone, together with the toast.
            until("removed") { ShadowToast.getTextOfLatestToast() == str(R.string.contact_removed) && hub.rows().isEmpty() }
            until("empty") { hub.view<TextView>(R.id.tvContactsEmpty).text == str(R.string.contacts_empty) }
            assertEquals(emptyList<Int>(), runBlocking { ApiClient.api.getContacts() }.map { it.id })
            // Removal also deletes the conversation on the server, so no messages remain between
            // them.
            assertEquals(0, runBlocking { ApiClient.api.getMessages(me.id, b.id) }.size)
        } finally {
            hub.close()
        }
    }

    @Test
    fun blockListUnblockAndBlockedScreen() {
        val (me, b) = runBlocking { listOf(newUser("Блок"), newUser("Борис")) }
        callAs(me.token(), "POST", "/api/contacts", """{"peer_id":${b.id}}""")
        val hub = Hub(me, "Блок")
        try {
            until("listed") { hub.rows().size == 1 }
            pickFromRowMenu(hub.rows()[0].second, R.id.action_block_user)
            until("blocked") { ShadowToast.getTextOfLatestToast() == str(R.string.user_blocked) && hub.rows().isEmpty() }
            // The server's block list holds exactly Борис.
            assertEquals(listOf(b.id), runBlocking { ApiClient.api.getBlockedIds() }.blocked_ids)

            // The blocked page (hub page 2) lists Борис; unblocking brings him back as a contact.
            hub.view<View>(R.id.btnMenuBlocked).performClick()
            // Blocked rows are read from rvBlocked by their tvBlockedName text.
            until("blocked page") { hub.rows(R.id.rvBlocked, R.id.tvBlockedName).map { it.first } == listOf("Борис") }
            hub.rows(R.id.rvBlocked, R.id.tvBlockedName)[0].second.findViewById<View>(R.id.btnUnblock).performClick()
            until("unblocked") { ShadowToast.getTextOfLatestToast() == str(R.string.user_unblocked) }
            // After the unblock, the blocked page shows its empty text.
            until("page empty") { hub.view<View>(R.id.tvBlockedEmpty).visibility == View.VISIBLE }
            assertEquals(emptyList<Int>(), runBlocking { ApiClient.api.getBlockedIds() }.blocked_ids)
            hub.view<View>(R.id.btnMenuContacts).performClick()
            // Unblocking brings Борис back to the contacts list.
            until("back in contacts") { hub.rows().map { it.first } == listOf("Борис") }
            // A tab button's glitch ends at its own scale: the selected tab enlarged, another not.
            val (contactsTab, searchTab) = hub.view<ImageButton>(R.id.btnMenuContacts) to hub.view<ImageButton>(R.id.btnMenuSearch)
            // Both buttons play the glitch. After 200 ms the selected contacts tab rests at 1.04
            // and the search tab at 1.
            ContactsBottomNavHelper.playGlitch(contactsTab)
            ContactsBottomNavHelper.playGlitch(searchTab)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals(listOf(1.04f, 1.04f, 1f, 1f), listOf(contactsTab.scaleX, contactsTab.scaleY, searchTab.scaleX, searchTab.scaleY))

            // BlockedContactsActivity hands over to the hub on page 2.
            val blocked = Robolectric.buildActivity(
                BlockedContactsActivity::class.java,
                Intent(appContext, BlockedContactsActivity::class.java).putExtra("user_id", me.id).putExtra("user_name", "Блок"),
            ).setup().get()
            // The blocked screen starts the hub at once instead of showing a list of its own.
            val toHub = shadowOf(blocked).nextStartedActivity
            assertEquals(ContactsActivity::class.java.name, toHub.component?.className)
            // The hub's intent is delivered to the running hub as a new intent, which switches it
            // to page 2.
            hub.controller.newIntent(toHub)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(2, hub.view<ViewPager2>(R.id.hubViewPager).currentItem)
        } finally {
            hub.close()
        }
    }
}
