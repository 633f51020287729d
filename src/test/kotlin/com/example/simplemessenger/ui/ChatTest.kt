/*
 * Exercises the chat screen for text messages: history from the cache and the server, kept live by
 * poll and socket; end-to-end encrypted send and receive with delivered and read marks; refused
 * sends (no key, no network, blocked, expired session); deletion; drafts; received attachments;
 * and trusting a peer key by its short code. The other side is a Peer that posts to the server
 * directly with its own key pair, while the Chat fixture runs the activity as the signed-in user.
 * Assertions read both the screen and the server's copy of the thread.
 */
package com.example.simplemessenger.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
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
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class ChatTest {
    private fun users(vararg names: String) = runBlocking { names.map { newUser(it) } }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reads the text of a row's delivery or read mark.
     */
    private fun receipt(row: View) = row.findViewById<TextView>(R.id.tvReceipt).text.toString()
    private fun Chat.texts() = rows().map { it.first }
    private fun Chat.trustText() = view<TextView>(R.id.tvPeerTrust).text.toString()
    /**
     * Casts the latest dialog to AlertDialog, which fails if the latest one is some other kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the button and drains the main looper, so the click's handlers, and any dialog they
     * open, have run before the next check.
     */
    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openFromHubWithCachedThenServerHistoryKeptLive() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        // Sent before any screen opens, so it can only show up through history.
        b.send(me.id, "привет")
        val hub = Hub(me, "Ася")
        try {
            until("listed") { hub.rows().size == 1 }
            hub.rows()[0].second.performClick()
            // The intent the hub starts for the tapped row is reused, so the chat opens exactly as
            // it would from the hub.
            val intent = shadowOf(hub.act).nextStartedActivity
            hub.controller.pause()
            Chat(me, b.id, "Борис", intent).use {
                assertEquals("Борис", view<TextView>(R.id.tvChatName).text.toString())
                until("server history, decrypted") { texts() == listOf("привет") }
                // A ping from Борис makes the status read online.
                b.post("/api/ping", "user_id" to b.id)
                until("online") { view<TextView>(R.id.tvChatStatus).text == str(R.string.status_online) }
                // Paused, the poll stops: the next message comes by the realtime socket.
                controller.pause()
                // Sent while the screen is paused.
                b.send(me.id, "ещё")
                until("by realtime") { texts() == listOf("привет", "ещё") }
                controller.resume()
            }
            withServerDown {
                // With the server down, a fresh chat screen still shows both messages from the
                // local cache that the earlier screen filled.
                Chat(me, b.id, "Борис", intent).use { until("cached") { texts() == listOf("привет", "ещё") } }
            }
        } finally {
            hub.close()
        }
    }

    @Test
    fun sendTextE2eReceiveDecryptedAndReadReceipts() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        // Borис's key is trusted up front, so the send is not held back for verification.
        PeerKeyTrustStore.trustCurrent(appContext, me.id, b.id, b.pem)
        b.send(me.id, "как дела?")
        Chat(me, b.id, "Борис").use {
            until("received, decrypted") { texts() == listOf("как дела?") }
            // Opening the thread reports it as read, so the server's copy of Борис's message turns
            // is_read.
            until("reported read") { b.thread(me).single().is_read }
            send("отлично")
            // The sent row gets the delivered mark once the server confirms it, and the input is
            // cleared.
            until("confirmed") { texts().last() == "отлично" && receipt(row("отлично")) == str(R.string.receipt_delivered_mark) }
            assertEquals("", view<TextView>(R.id.etMessage).text.toString())
            val sent = b.thread(me).last().text
            // The server keeps only ciphertext, marked by the E2: prefix.
            assertTrue(sent.startsWith("E2:"))
            // Борис's private key decrypts it, so the message was encrypted for his public key.
            assertEquals("отлично", ChatMessageCipher.decryptIfNeeded(sent, me.id, b.id, b.keys.private))
            // Борис reports the thread as read, and the sender's row must switch to the read mark.
            b.post("/api/messages/read", "reader_id" to b.id, "peer_id" to me.id)
            until("read mark") { receipt(row("отлично")) == str(R.string.receipt_read_mark) }
        }
    }

    @Test
    fun sendRefusedWithoutKeyBlockedOfflineAndExpired() {
        val (me, bu, cu) = users("Ася", "Борис", "Вера")
        Chat(me, cu.id, "Вера").use {
            send("эй")
            // Вера never uploaded a key, so the send is refused with a toast and no row is added.
            until("no key") { toast() == str(R.string.peer_no_encryption_key) && rows().isEmpty() }
        }
        val b = Peer(bu)
        PeerKeyTrustStore.trustCurrent(appContext, me.id, b.id, b.pem)
        Chat(me, b.id, "Борис").use {
            // Waits until the trust line is filled in, so the peer key has been loaded before
            // sending.
            until("trusted") { trustText().isNotEmpty() }
            withServerDown {
                send("сеть")
                // A connection failure shows this fixed message and adds no row.
                until("network") { toast() == "Ошибка подключения к серверу" && rows().isEmpty() }
            }
            // Борис blocks Ася, and the server's refusal shows up as the blocked toast.
            b.post("/api/blocks", "blocked_id" to me.id)
            send("блок")
            until("blocked") { toast() == str(R.string.message_send_blocked) && rows().isEmpty() }
            // The server does not know this token, so the next call is refused as an expired
            // session.
            ApiClient.setAccessToken("expired-token")
            send("истёк")
            until("login") { act.isFinishing }
            // Drains every started activity and keeps the last one, which must be the login screen
            // with CLEAR_TASK set.
            val next = generateSequence { shadowOf(act).nextStartedActivity }.last()
            assertEquals(LoginActivity::class.java.name, next.component?.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
    }

    @Test
    fun deleteMessageWithDialogAndA404TakenAsGone() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        b.send(me.id, "первое")
        b.send(me.id, "второе")
        Chat(me, b.id, "Борис").use {
            until("both") { rows().size == 2 }
            row("первое").performLongClick()
            // Confirms the delete dialog.
            confirmLatestDialog()
            until("deleted") { texts() == listOf("второе") }
            // The server's copy lost the message too.
            assertEquals(1, b.thread(me).size)
            // The peer deletes the other one unseen (no poll, no socket): the server answers 404.
            controller.pause()
            // The socket is shut down, so no deletion event reaches the screen.
            MessengerWebSocket.shutdown()
            // Борис deletes it through the API while the screen still shows the row.
            callAs(b.token, "DELETE", "/api/messages/${b.thread(me).single().id}")
            row("второе").performLongClick()
            confirmLatestDialog()
            // The 404 answer counts as already gone, and the row is removed.
            until("gone") { rows().isEmpty() }
        }
    }

    @Test
    fun draftSavedAndLoadedAndActiveChat() {
        val (me, b) = users("Ася", "Борис")
        val prefs = appContext.getSharedPreferences("jambo", Context.MODE_PRIVATE)
        Chat(me, b.id, "Борис").use {
            // While a chat is open, its peer is stored as the active one.
            assertEquals(b.id, prefs.getInt("active_peer_id", 0))
            view<TextView>(R.id.etMessage).text = "черновик"
        }
        // Leaving the chat resets the active peer to -1.
        assertEquals(-1, prefs.getInt("active_peer_id", 0))
        val drafts = SimpleMessengerApp.instance.appContainer.loadDraftUseCase
        // The draft is written after the screen is destroyed. It is read back through the app's
        // suspending load-draft use case inside runBlocking.
        until("draft saved") { runBlocking { drafts(me.id, b.id) } == "черновик" }
        Chat(me, b.id, "Борис").use {
            until("draft loaded") { view<TextView>(R.id.etMessage).text.toString() == "черновик" }
        }
    }

    @Test
    fun receivedAttachmentsOpenSaveAndPlay() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        // Three encrypted attachments are sent the way the app sends them, and the rows are
        // expected in the order file, picture, voice.
        b.sendFile(me.id, "notes.txt", "секретный файл".toByteArray())
        b.sendFile(me.id, "pic.png", ByteArray(300) { it.toByte() })
        b.sendFile(me.id, "voice.m4a", ByteArray(5000) { it.toByte() })
        Chat(me, b.id, "Борис").use {
            until("three rows") { rows().size == 3 }
            val (file, pic, voice) = rows().map { it.second }
            file.findViewById<View>(R.id.tvAttachment).performClick()
            var opened: Intent? = null
            // Opening waits for the download and decryption, so the VIEW intent may come late.
            until("opened") { shadowOf(act).nextStartedActivity?.also { opened = it } != null }
            assertEquals(Intent.ACTION_VIEW, opened!!.action)
            assertEquals(appContext.packageName + ".fileprovider", opened!!.data!!.authority)
            val plain = File(appContext.cacheDir, "attachments_plain").listFiles()!!.single { it.name.endsWith("_notes.txt") }
            assertEquals("секретный файл", plain.readText())
            file.findViewById<View>(R.id.btnAttachmentMenu).performClick()
            // Item id 4 saves the file to downloads.
            pickPopupItem(4)
            until("downloads") { toast() == str(R.string.saved_to_downloads) }
            pic.findViewById<View>(R.id.btnMediaMenu).performClick()
            // Item id 1 saves the picture to the gallery.
            pickPopupItem(1)
            until("gallery") { toast() == str(R.string.saved_to_gallery) }
            until("duration") { voice.findViewById<TextView>(R.id.tvVoiceDuration).text.toString() == "0:02" }
            val play = voice.findViewById<ImageButton>(R.id.btnPlayVoice).apply { performClick() }
            // Play has started, so the button shows the pause icon.
            assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.drawable).createdFromResId)
        }
    }

    @Test
    fun peerKeyTrustedByShortCodeBeforeSending() {
        val (me, bu) = users("Ася", "Борис")
        val b = Peer(bu)
        // Fingerprint of Борис's key. Its short form appears on the trust line, and its six-digit
        // code is what the user checks.
        val fp = KeyFingerprint.fromPem(b.pem)!!
        // Opens the code dialog with the neutral button, types [code] into its only field, and
        // confirms.
        fun checkCode(code: String) {
            // The neutral button of the current dialog opens the code entry.
            press(AlertDialog.BUTTON_NEUTRAL)
            (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(code)
            press(AlertDialog.BUTTON_POSITIVE)
        }
        Chat(me, b.id, "Борис").use {
            until("unverified") { trustText() == appContext.getString(R.string.key_trust_unverified_fmt, KeyFingerprint.short(fp)) }
            // The rule: an unverified key stops the send and asks for the check.
            send("привет")
            // The refusal dialog's message asks for the check.
            until("trust required") { dialog().findViewById<TextView>(android.R.id.message)?.text == str(R.string.message_trust_required_message) }
            assertTrue(rows().isEmpty())
            // The positive button on the refusal goes on toward the check.
            press(AlertDialog.BUTTON_POSITIVE)
            // A wrong code: the right one plus one, wrapped at a million and padded to six digits.
            // For example, 999999 becomes 000000 and 000123 becomes 000124.
            checkCode(((KeyFingerprint.shortCode(fp).toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
            assertEquals(str(R.string.key_trust_short_code_mismatch), toast())
            // The trust button reopens the check after the mismatch.
            view<View>(R.id.btnPeerTrust).performClick()
            checkCode(KeyFingerprint.shortCode(fp))
            // The right code turns the line to verified.
            until("trusted") { trustText() == appContext.getString(R.string.key_trust_verified_fmt, KeyFingerprint.short(fp)) }
            assertEquals(str(R.string.key_trust_short_code_match), toast())
            // Once the key is verified, the trust button is hidden.
            assertEquals(View.GONE, view<View>(R.id.btnPeerTrust).visibility)
            // Nothing reached the server, so the refused message is not sent later on its own.
            assertTrue(b.thread(me).isEmpty())
        }
    }
}
