package com.example.simplemessenger.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(AppTestRunner::class)
class ContactsHubTest {
    private fun str(id: Int) = appContext.getString(id)

    @Test
    fun contactsListIsSyncedOrderedAndKeptLive() {
        val (me, b, c) = runBlocking { listOf(newUser("Ася"), newUser("Борис"), newUser("Вера")) }
        val (bt, ct) = b.token() to c.token()
        callAs(me.token(), "POST", "/api/contacts", """{"peer_id":${b.id}}""")
        callAs(ct, "POST", "/api/messages", """{"from_id":${c.id},"to_id":${me.id},"text":"привет"}""")
        callAs(bt, "POST", "/api/ping", """{"user_id":${b.id}}""")
        val hub = Hub(me, "Ася")
        try {
            // Вера wrote last (newest conversation first, unread, preview); Борис is online.
            until("two rows") { hub.rows().map { it.first } == listOf("Вера", "Борис") }
            val (vera, boris) = hub.rows().map { it.second }
            assertEquals(View.VISIBLE, vera.findViewById<View>(R.id.viewUnreadDot).visibility)
            assertEquals(View.VISIBLE, vera.findViewById<View>(R.id.tvLastPreview).visibility)
            assertEquals(View.GONE, boris.findViewById<View>(R.id.viewUnreadDot).visibility)
            assertEquals(str(R.string.status_online), boris.findViewById<TextView>(R.id.tvStatus).text.toString())
            assertEquals(View.GONE, hub.view<View>(R.id.contactsStatusWrap).visibility)

            // Paused, the 3 s poll stops; Борис's message reaches the list by the realtime socket alone.
            hub.controller.pause()
            Thread.sleep(1100)
            callAs(bt, "POST", "/api/messages", """{"from_id":${b.id},"to_id":${me.id},"text":"а я?"}""")
            until("Борис first by realtime", 6_000) { hub.rows().map { it.first } == listOf("Борис", "Вера") }
            hub.controller.resume()

            // Server gone: the poll shows offline. A server that answers an error: the failed state.
            withServerDown { port ->
                until("offline") { hub.view<TextView>(R.id.tvContactsEmpty).text == str(R.string.contacts_offline) }
                val failing = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                failing.createContext("/") { ex ->
                    val body = """{"success":false,"error":"bad_request"}""".toByteArray()
                    ex.responseHeaders.add("Content-Type", "application/json")
                    ex.sendResponseHeaders(400, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                failing.start()
                try {
                    hub.controller.pause().resume()
                    until("failed") {  hub.view<TextView>(R.id.tvContactsEmpty).text == str(R.string.contacts_load_failed) }
                } finally {
                    failing.stop(0)
                }
            }
        } finally {
            hub.close()
        }
    }

    @Test
    fun emptyListAndExpiredSession() {
        val hub = Hub(runBlocking { newUser("Один") }, "Один")
        try {
            until("empty") { hub.view<TextView>(R.id.tvContactsEmpty).text == str(R.string.contacts_empty) }
        } finally {
            hub.close()
        }
        // A token the server does not know: 401 → LoginActivity, the task cleared.
        val me = runBlocking { newUser("Просрочен") }
        val hub2 = Hub(me, "Просрочен")
        ApiClient.setAccessToken("expired-token")
        try {
            hub2.controller.pause().resume()
            until("login") { hub2.act.isFinishing }
            val next = generateSequence { shadowOf(hub2.act).nextStartedActivity }.last()
            assertEquals(LoginActivity::class.java.name, next.component?.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        } finally {
            hub2.close()
        }
    }
}
