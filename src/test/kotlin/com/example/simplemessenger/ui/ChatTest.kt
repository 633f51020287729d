package com.example.simplemessenger.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.ChatMessageCipher
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.PeerKeyTrustStore
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class ChatTest {
    private fun users(vararg names: String) = runBlocking { names.map { newUser(it) } }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun receipt(row: View) = row.findViewById<TextView>(R.id.tvReceipt).text.toString()
    private fun trustText(chat: Chat) = chat.view<TextView>(R.id.tvPeerTrust).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openFromHubWithCachedThenServerHistoryKeptLive() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        val hub = Hub(me, "Ася")
        b.send(me.id, "привет")
        var chat: Chat? = null
        try {
            until("listed") { hub.rows().size == 1 }
            hub.rows()[0].second.performClick()
            val intent = shadowOf(hub.act).nextStartedActivity
            hub.controller.pause()
            chat = Chat(me, b.id, "Борис", intent)
            assertEquals("Борис", chat.view<TextView>(R.id.tvChatName).text.toString())
            until("server history, decrypted") { chat.rows().map { it.first } == listOf("привет") }
            b.post("/api/ping", "user_id" to b.id)
            until("online") { chat.view<TextView>(R.id.tvChatStatus).text == str(R.string.status_online) }
            // Paused, the poll stops: the next message comes by the realtime socket.
            chat.controller.pause()
            b.send(me.id, "ещё")
            until("by realtime") { chat.rows().map { it.first } == listOf("привет", "ещё") }
            chat.controller.resume()
            chat.close()
            withServerDown {
                val again = Chat(me, b.id, "Борис", intent)
                try {
                    until("cached") { again.rows().map { it.first } == listOf("привет", "ещё") }
                } finally {
                    again.close()
                }
            }
        } finally {
            chat?.close()
            hub.close()
        }
    }

    @Test
    fun sendTextE2eReceiveDecryptedAndReadReceipts() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        PeerKeyTrustStore.trustCurrent(appContext, me.id, b.id, b.pem)
        b.send(me.id, "как дела?")
        val chat = Chat(me, b.id, "Борис")
        try {
            until("received, decrypted") { chat.rows().any { it.first == "как дела?" } }
            until("reported read") { b.thread(me).single().is_read }
            chat.send("отлично")
            until("confirmed") { chat.rows().any { it.first == "отлично" && receipt(it.second) == str(R.string.receipt_delivered_mark) } }
            assertEquals("", chat.view<TextView>(R.id.etMessage).text.toString())
            val sent = b.thread(me).last()
            assertTrue(sent.text.startsWith("E2:"))
            assertEquals("отлично", ChatMessageCipher.decryptIfNeeded(sent.text, me.id, b.id, b.keys.private))
            b.post("/api/messages/read", "reader_id" to b.id, "peer_id" to me.id)
            until("read mark") { receipt(chat.row("отлично")) == str(R.string.receipt_read_mark) }
        } finally {
            chat.close()
        }
    }

    @Test
    fun sendRefusedWithoutKeyBlockedOfflineAndExpired() {
        val (me, bu, cu) = users("Ася", "Борис", "Вера")
        val noKey = Chat(me, cu.id, "Вера")
        try {
            noKey.send("эй")
            until("no key") { toast() == str(R.string.peer_no_encryption_key) && noKey.rows().isEmpty() }
            assertEquals("эй", noKey.view<TextView>(R.id.etMessage).text.toString())
        } finally {
            noKey.close()
        }
        val b = Peer(bu)
        PeerKeyTrustStore.trustCurrent(appContext, me.id, b.id, b.pem)
        val chat = Chat(me, b.id, "Борис")
        try {
            until("trusted") { chat.view<View>(R.id.btnPeerTrust).visibility == View.GONE && trustText(chat).isNotEmpty() }
            withServerDown {
                chat.send("сеть")
                until("network") { toast() == "Ошибка подключения к серверу" && chat.rows().isEmpty() }
            }
            b.post("/api/blocks", "blocked_id" to me.id)
            chat.send("блок")
            until("blocked") { toast() == str(R.string.message_send_blocked) && chat.rows().isEmpty() }
            ApiClient.setAccessToken("expired-token")
            chat.send("истёк")
            until("login") { chat.act.isFinishing }
            val next = generateSequence { shadowOf(chat.act).nextStartedActivity }.last()
            assertEquals(LoginActivity::class.java.name, next.component?.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        } finally {
            chat.close()
        }
    }

    @Test
    fun deleteMessageWithDialogAndA404TakenAsGone() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        b.send(me.id, "первое")
        b.send(me.id, "второе")
        val chat = Chat(me, b.id, "Борис")
        try {
            until("both") { chat.rows().size == 2 }
            chat.row("первое").performLongClick()
            confirmLatestDialog()
            until("deleted") { chat.rows().map { it.first } == listOf("второе") }
            assertEquals(1, b.thread(me).size)
            // The peer deletes the other one unseen (no poll, no socket): the server answers 404.
            chat.controller.pause()
            MessengerWebSocket.shutdown()
            callAs(b.token, "DELETE", "/api/messages/${b.thread(me).single().id}")
            chat.row("второе").performLongClick()
            confirmLatestDialog()
            until("gone") { chat.rows().isEmpty() }
        } finally {
            chat.close()
        }
    }

    @Test
    fun draftSavedAndLoadedAndActiveChat() {
        val (me, b) = users("Ася", "Борис")
        val prefs = appContext.getSharedPreferences("jambo", Context.MODE_PRIVATE)
        val chat = Chat(me, b.id, "Борис")
        assertEquals(b.id, prefs.getInt("active_peer_id", 0))
        chat.view<TextView>(R.id.etMessage).text = "черновик"
        chat.close()
        assertEquals(-1, prefs.getInt("active_peer_id", 0))
        val drafts = SimpleMessengerApp.instance.appContainer.loadDraftUseCase
        until("draft saved") { runBlocking { drafts(me.id, b.id) } == "черновик" }
        val again = Chat(me, b.id, "Борис", chatIntent(me, "Я", b.id, "Борис"))
        try {
            until("draft loaded") { again.view<TextView>(R.id.etMessage).text.toString() == "черновик" }
        } finally {
            again.close()
        }
    }

    @Test
    fun receivedAttachmentsOpenSaveAndPlay() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2500, 0) }
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        b.sendFile(me.id, "notes.txt", "секретный файл".toByteArray())
        b.sendFile(me.id, "pic.png", ByteArray(300) { it.toByte() })
        b.sendFile(me.id, "voice.m4a", ByteArray(300) { it.toByte() })
        val chat = Chat(me, b.id, "Борис")
        try {
            until("three rows") { chat.rows().size == 3 }
            val (file, pic, voice) = chat.rows().map { it.second }
            file.findViewById<View>(R.id.tvAttachment).performClick()
            var opened: Intent? = null
            until("opened") { shadowOf(chat.act).nextStartedActivity?.also { opened = it } != null }
            assertEquals(Intent.ACTION_VIEW, opened!!.action)
            assertEquals(appContext.packageName + ".fileprovider", opened!!.data!!.authority)
            val plain = File(appContext.cacheDir, "attachments_plain").listFiles()!!.single { it.name.endsWith("_notes.txt") }
            assertEquals("секретный файл", plain.readText())
            file.findViewById<View>(R.id.btnAttachmentMenu).performClick()
            pickPopupItem(4)
            until("downloads") { toast() == str(R.string.saved_to_downloads) }
            pic.findViewById<View>(R.id.btnMediaMenu).performClick()
            pickPopupItem(1)
            until("gallery") { toast() == str(R.string.saved_to_gallery) }
            until("duration") { voice.findViewById<TextView>(R.id.tvVoiceDuration).text.toString() == "0:02" }
            val play = voice.findViewById<ImageButton>(R.id.btnPlayVoice)
            play.performClick()
            assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.drawable).createdFromResId)
        } finally {
            chat.close()
        }
    }

    @Test
    fun peerKeyTrustedByShortCodeBeforeSending() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        val fp = KeyFingerprint.fromPem(b.pem)!!
        val chat = Chat(me, b.id, "Борис")
        fun checkCode(code: String) {
            press(AlertDialog.BUTTON_NEUTRAL)
            val root = dialog().window!!.decorView as ViewGroup
            fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(root)!!.setText(code)
            press(AlertDialog.BUTTON_POSITIVE)
        }
        try {
            until("unverified") { trustText(chat) == appContext.getString(R.string.key_trust_unverified_fmt, KeyFingerprint.short(fp)) }
            // The rule: an unverified key stops the send and asks for the check.
            chat.send("привет")
            until("trust required") { dialog().findViewById<TextView>(android.R.id.message)?.text == str(R.string.message_trust_required_message) }
            assertTrue(chat.rows().isEmpty())
            press(AlertDialog.BUTTON_POSITIVE)
            checkCode(((KeyFingerprint.shortCode(fp).toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
            assertEquals(str(R.string.key_trust_short_code_mismatch), toast())
            chat.view<View>(R.id.btnPeerTrust).performClick()
            checkCode(KeyFingerprint.shortCode(fp))
            until("trusted") { trustText(chat) == appContext.getString(R.string.key_trust_verified_fmt, KeyFingerprint.short(fp)) }
            assertEquals(str(R.string.key_trust_short_code_match), toast())
            assertEquals(View.GONE, chat.view<View>(R.id.btnPeerTrust).visibility)
            assertTrue(b.thread(me).isEmpty())
        } finally {
            chat.close()
        }
    }
}
