/*
 * Drives the chat screen through attachments from end to end: a photo sent encrypted and opened by
 * the peer, a cancelled upload followed by a plain file to a peer who has no key, a voice note
 * recorded while the button is held, and the extras sheet's emoji, sticker and GIF. Each test
 * plays both users on one emulated device. Phones swaps the key-pair preferences and wipes the
 * attachment caches, so the sender's screen runs first, then use(peer) hands the device to the
 * receiver, who reopens the thread. The server's copy is checked separately through thread and raw
 * byte downloads made with the peer's token.
 */
package com.example.simplemessenger.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.data.PeerKeyTrustStore
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.InputStream
import java.net.URI
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.audio.recordedSound

@RunWith(AppTestRunner::class)
class ChatAttachTest {
    /**
     * Creates the named users in order inside runBlocking, so callers can destructure them as (me,
     * peer).
     */
    private fun users(vararg names: String) = runBlocking { names.map { newUser(it) } }
    /**
     * Only the most recent toast is read, so each check sees just the last message shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Received attachments end up decrypted in this cache folder, and the receiver checks compare
     * its files byte for byte with what was sent.
     */
    private val plainDir get() = File(appContext.cacheDir, "attachments_plain")

    /** One phone per user: [use] hands the host to [user] — their key pair (uploaded, as a sign-in does) and an empty attachment cache. */
    private class Phones {
        // Each user's saved key preferences, keyed by user id and filled when the device is handed
        // away, so that user's key pair comes back on their next turn.
        private val stores = HashMap<Int, Map<String, *>>()
        // The user now holding the device. It is null before the first use, when there is nothing
        // to save.
        private var current: TestUser? = null
        // This preferences file holds the device's key pair, and use() swaps its whole contents
        // between users.
        private val keys get() = appContext.getSharedPreferences("e2e_rsa_keys_v1", Context.MODE_PRIVATE)

        // Order matters. The outgoing user's entries are saved before the file is cleared, then
        // the incoming user's saved entries are written back. On a first turn there are none, so
        // myPem creates a fresh pair.
        fun use(user: TestUser): String {
            current?.let { stores[it.id] = keys.all.toMap() }
            // Every restored value is cast to String, so the file must hold only strings. commit
            // makes the swap complete before the key is read.
            keys.edit().clear().apply { stores[user.id]?.forEach { (k, v) -> putString(k, v as String) } }.commit()
            // Both attachment caches are removed, so the incoming user never finds the previous
            // user's encrypted or decrypted files.
            listOf("attachments", "attachments_plain").forEach { File(appContext.cacheDir, it).deleteRecursively() }
            current = user
            // Returns the user's public key PEM after uploading it with the user's own token, so
            // the server holds the key that matches this device.
            return myPem().also { callAs(user.token(), "POST", "/api/user/public_key", JSONObject().put("public_key_pem", it).toString()) }
        }
    }

    /** [a]'s phone in hand, [b]'s key trusted. */
    private fun phones(a: TestUser, b: TestUser) = Phones().apply {
        // b takes the device first so that b's key pair exists and is uploaded, and its PEM is
        // kept for the trust step.
        val bPem = use(b)
        // a ends up holding the device, with a's own pair restored or created.
        use(a)
        // Marks b's current key as trusted by a, so sends from a are not held back for
        // verification.
        PeerKeyTrustStore.trustCurrent(appContext, a.id, b.id, bPem)
    }

    /**
     * Reads the from-to thread from the server with the given token and unpacks the JSON array
     * into a list of its objects.
     */
    private fun thread(token: String, from: TestUser, to: TestUser) =
        JSONArray(callAs(token, "GET", "/api/messages?from_id=${from.id}&to_id=${to.id}")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Opens the picker with the attach button, then answers the activity started for a result with
     * RESULT_OK and [uri] as its data, as a chosen document would.
     */
    private fun Chat.pick(uri: Uri) {
        view<View>(R.id.btnAttach).performClick()
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun Chat.uploadShown() = view<View>(R.id.uploadProgressRow).visibility == View.VISIBLE

    /**
     * Clicks [click] and returns the next started activity, or null when none was started, so it
     * can serve as a waiting condition. A non-null intent must be a VIEW on this app's file
     * provider.
     */
    private fun Chat.opened(click: View): Intent? {
        click.performClick()
        return shadowOf(act).nextStartedActivity?.also {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(appContext.packageName + ".fileprovider", it.data!!.authority)
        }
    }

    @Test
    fun photoSentE2eWithProgressOpensAndSavesDecryptedForThePeer() {
        val (me, b) = users("Ася", "Борис")
        val phones = phones(me, b)
        val bt = b.token()
        // The 200 000 bytes come from a seeded Random, so the content is fixed and the decrypted
        // copy can be compared byte for byte.
        val photo = File(appContext.cacheDir, "cat.jpg").apply { writeBytes(Random(1).nextBytes(200_000)) }
        Chat(me, b.id, "Борис").use {
            // The typed text becomes the attachment's caption. It is what the row shows and what
            // the input field is cleared of after sending.
            view<TextView>(R.id.etMessage).text = "мой кот"
            pick(Uri.fromFile(photo))
            // The progress row appears right after the pick, before the upload ends.
            assertTrue(uploadShown())
            until("echo") { rows().map { it.first } == listOf("мой кот") }
            until("sent") { !uploadShown() && view<TextView>(R.id.etMessage).text.isEmpty() }
            // The progress ran over the encrypted size.
            val mb = thread(bt, me, b).single().getLong("file_size") / (1024.0 * 1024.0)
            // The final label shows done and total both equal to the stored size in MB. For
            // example, a 1 048 576-byte blob gives 1.0 and 1.0 in upload_progress_mb_fmt.
            assertEquals(appContext.getString(R.string.upload_progress_mb_fmt, mb, mb), view<TextView>(R.id.tvUploadBytes).text.toString())
        }
        val sent = thread(bt, me, b).single()
        // On the server the caption is E2: ciphertext and the stored name starts with e2_, so
        // neither the real name nor the caption is in the clear.
        assertTrue(sent.getString("text").startsWith("E2:") && sent.getString("file_name").startsWith("e2_"))
        // The stored blob starts with the E2F2 header, so the server holds ciphertext rather than
        // the photo.
        assertEquals("E2F2", String(callAsBytes(bt, "GET", "/api/messages/${sent.getInt("id")}/file").copyOf(4)))

        // The device now belongs to Борис, with his key pair restored and the caches empty.
        phones.use(b)
        Chat(b, me.id, "Ася").use {
            until("shown") { rows().map { it.first } == listOf("мой кот") }
            // Opening the preview needs the decrypted copy first, so exactly one plain file exists
            // when the viewer starts.
            until("decrypted, opened") { plainDir.listFiles()?.size == 1 && opened(row("мой кот").findViewById(R.id.imagePreview)) != null }
            // The decrypted copy keeps cat.jpg after a prefix and matches the photo byte for byte.
            assertArrayEquals(photo.readBytes(), plainDir.listFiles()!!.single { it.name.endsWith("_cat.jpg") }.readBytes())
            row("мой кот").findViewById<View>(R.id.btnMediaMenu).performClick()
            // Item id 1 of the media menu saves to the gallery.
            pickPopupItem(1)
            until("gallery") { toast() == str(R.string.saved_to_gallery) }
        }
    }

    @Test
    fun fileToPeerWithoutKeyGoesPlainAfterACancelledUpload() {
        val (me, c) = users("Ася", "Вера")
        // Only the sender's key is uploaded. Вера has none at send time, and the assertions below
        // expect the file to go in the clear.
        val phones = Phones().apply { use(me) }
        // A stream that never ends. Each read hands out at most 512 zero bytes after a 5 ms pause
        // and counts the call, so the upload stays in progress until it is cancelled.
        val endless = object : InputStream() {
            // Volatile, because the reads happen on another thread while the test thread checks
            // the count.
            @Volatile var reads = 0
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int): Int = minOf(len, 512).also { Thread.sleep(5); reads++ }
        }
        val doc = File(appContext.cacheDir, "report.txt").apply { writeText("открытый текст") }
        Chat(me, c.id, "Вера").use {
            val big = Uri.parse("content://test.files/big.bin")
            shadowOf(act.contentResolver).registerInputStream(big, endless)
            pick(big)
            // More than three reads shows bytes are flowing before the cancel.
            until("uploading") { endless.reads > 3 && uploadShown() }
            view<View>(R.id.btnCancelUpload).performClick()
            // Cancelling leaves no row and no progress row, only the toast.
            until("cancelled") { toast() == str(R.string.upload_cancelled) && rows().isEmpty() && !uploadShown() }
            // A second pick on the same screen still works after the cancel.
            pick(Uri.fromFile(doc))
            until("sent") { !uploadShown() && rows().isNotEmpty() }
        }
        val sent = thread(c.token(), me, c).single()
        // Stored in the clear: the real file name and an empty text, unlike the e2_ name and E2:
        // text of an encrypted send.
        assertEquals("report.txt" to "", sent.getString("file_name") to sent.getString("text"))
        assertEquals("открытый текст", String(callAsBytes(c.token(), "GET", "/api/messages/${sent.getInt("id")}/file")))

        // Вера's key is uploaded only now, after the send.
        phones.use(c)
        Chat(c, me.id, "Ася").use {
            until("shown") { rows().size == 1 }
            val row = rows().single().second
            // Opening a plain attachment downloads it into the attachments cache under the message
            // id and the name, for example 17_report.txt for message 17.
            until("opened") { opened(row.findViewById(R.id.tvAttachment)) != null }
            assertEquals("открытый текст", File(appContext.cacheDir, "attachments/${sent.getInt("id")}_report.txt").readText())
            row.findViewById<View>(R.id.btnAttachmentMenu).performClick()
            // Item id 4 of the attachment menu saves to downloads.
            pickPopupItem(4)
            until("downloads") { toast() == str(R.string.saved_to_downloads) }
        }
    }

    @Test
    fun voiceRecordedWhileHeldIsSentAndPlaysForThePeer() {
        val (me, b) = users("Ася", "Борис")
        val phones = phones(me, b)
        val bt = b.token()
        // Recording needs the microphone permission granted up front.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Chat(me, b.id, "Борис").use {
            val mic = view<View>(R.id.btnVoice)
            // Sends one touch event with the given action to the mic button, stamped with the
            // current uptime.
            fun touch(action: Int) = mic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0f, 0f, 0))
            // A tap is too short to record: only the hint.
            touch(MotionEvent.ACTION_DOWN)
            touch(MotionEvent.ACTION_UP)
            assertEquals(str(R.string.voice_record_hold_hint), toast())
            // Pressing and holding shows the recording panel at once.
            touch(MotionEvent.ACTION_DOWN)
            assertEquals(View.VISIBLE, view<View>(R.id.voiceRecordingPanel).visibility)
            // While the button is held, 2.5 s of main-looper time pass. The timer shows whole
            // seconds, so it reads 0:02.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            assertEquals("0:02", view<TextView>(R.id.tvVoiceRecordTime).text.toString())
            // Releasing hides the panel and sends the recording.
            touch(MotionEvent.ACTION_UP)
            assertEquals(View.GONE, view<View>(R.id.voiceRecordingPanel).visibility)
            until("echo") { rows().map { it.first } == listOf("🎤 Голосовое сообщение") }
            until("sent") { !uploadShown() && thread(bt, me, b).size == 1 }
        }
        // The temporary recording folder is empty, or absent, once the note has been sent.
        assertTrue(File(appContext.cacheDir, "voice_record").listFiles().isNullOrEmpty())

        phones.use(b)
        Chat(b, me.id, "Ася").use {
            until("duration") { rows().singleOrNull()?.second?.findViewById<TextView>(R.id.tvVoiceDuration)?.text == "0:02" }
            // The decrypted .m4a equals recordedSound(2500), the sound expected for a 2.5 s hold.
            assertArrayEquals(recordedSound(2500), plainDir.listFiles()!!.single { it.name.endsWith(".m4a") }.readBytes())
            // Playing switches the button to the pause icon. After 2.5 s of looper time it is back
            // to play.
            val play = rows().single().second.findViewById<ImageButton>(R.id.btnPlayVoice).apply { performClick() }
            assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.drawable).createdFromResId)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            assertEquals(android.R.drawable.ic_media_play, shadowOf(play.drawable).createdFromResId)
        }
    }

    @Test
    fun extrasPickerSendsEmojiAndStickerAsTextAndASearchedGif() {
        val (me, b) = users("Ася", "Борис")
        val phones = phones(me, b)
        val bt = b.token()
        // The extras sheet is looked up as the latest dialog on every call, so a reopened sheet is
        // found too.
        fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog
        fun rows(id: Int) = sheet().findViewById<RecyclerView>(id)!!.laidOutRows()
        // Finds the cell whose text equals [text]. Every cell in these lists is cast to TextView.
        fun cell(id: Int, text: String) = rows(id).first { (it as TextView).text == text }
        // Selects tab [i]. Here 1 holds the stickers and 2 the GIFs.
        fun tab(i: Int) = sheet().findViewById<TabLayout>(R.id.tabChatExtras)!!.getTabAt(i)!!.select()
        Chat(me, b.id, "Борис").use {
            view<View>(R.id.btnChatExtras).performClick()
            cell(R.id.rvEmoji, "🔥").performClick()
            until("emoji sent") { thread(bt, me, b).size == 1 }
            // The sheet stays open after the emoji is sent, so the sticker tab is chosen without
            // reopening it.
            assertTrue(sheet().isShowing)
            tab(1)
            cell(R.id.rvStickers, "ʕ•ᴥ•ʔ").performClick()
            until("sticker sent") { thread(bt, me, b).size == 2 }

            view<View>(R.id.btnChatExtras).performClick()
            tab(2)
            // The GIF tab first loads a catalogue of four entries.
            until("catalogue") { rows(R.id.rvGif).size == 4 }
            sheet().findViewById<TextView>(R.id.etGifSearch)!!.text = "море"
            sheet().findViewById<View>(R.id.btnGifSearch)!!.performClick()
            // A search for море narrows the list to one result.
            until("found") { rows(R.id.rvGif).size == 1 }
            rows(R.id.rvGif).single().performClick()
            // A GIF goes as an upload, so the send counts as done only once the progress row is
            // gone too.
            until("gif sent") { thread(bt, me, b).size == 3 && !uploadShown() }
        }
        // Sends the same GIF query to the search endpoint and takes the first result's gif_url.
        val url = JSONObject(callAs(bt, "GET", "/v2/search?q=море&key=k")).getJSONArray("results").getJSONObject(0).getString("gif_url")
        // Only the URL's path is requested through callAsBytes, with the peer's token.
        val gif = callAsBytes(bt, "GET", URI(url).path)

        phones.use(b)
        Chat(b, me.id, "Ася").use {
            // Emoji and sticker arrive as text, and the GIF row has an empty text.
            until("shown") { rows().map { it.first } == listOf("🔥", "ʕ•ᴥ•ʔ", "") }
            // The single decrypted file must equal the bytes downloaded from the GIF URL.
            until("gif decrypted") { plainDir.listFiles()?.singleOrNull()?.readBytes()?.contentEquals(gif) == true }
            assertTrue(plainDir.listFiles()!!.single().name.endsWith(".gif"))
        }
    }
}
