package com.example.simplemessenger.ui

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.crypto.AttachmentCipher
import com.example.simplemessenger.crypto.AttachmentE2Meta
import com.example.simplemessenger.crypto.ChatMessageCipher
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessageDto
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.pem
import com.example.simplemessenger.data.rsa
import com.google.gson.Gson
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** ChatActivity started by [intent], or signed in as [me] with the intent ContactsActivity builds for a tap on the peer. */
class Chat(me: TestUser, peerId: Int, peerName: String, intent: Intent? = null) {
    val controller: ActivityController<ChatActivity> = Robolectric.buildActivity(
        ChatActivity::class.java,
        intent ?: Intent(appContext, ChatActivity::class.java).also { signIn(me, "Я") }
            .putExtra("current_user_id", me.id).putExtra("current_user_name", "Я")
            .putExtra("target_user_id", peerId).putExtra("target_user_name", peerName),
    ).setup()
    val act: ChatActivity get() = controller.get()

    fun <T : View> view(id: Int): T = act.findViewById(id)

    /** The message rows on screen, laid out, as (text, row view). */
    fun rows(): List<Pair<String, View>> {
        val rv = view<RecyclerView>(R.id.rvMessages)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map { it.findViewById<TextView>(R.id.tvText).text.toString() to it }
    }

    fun row(text: String): View = rows().first { it.first == text }.second

    fun send(text: String) {
        view<TextView>(R.id.etMessage).text = text
        view<View>(R.id.btnSend).performClick()
    }

    /** Runs [block], then ends the screen as leaving it would. */
    fun <T> use(block: Chat.() -> T): T = try {
        block()
    } finally {
        if (!act.isDestroyed) controller.pause().stop().destroy()
        MessengerWebSocket.shutdown()
    }
}

/** The signed-in user's public key, as this device holds it. */
fun myPem(): String = SoftwareE2eRsaKeys.ensureKeyPair(appContext).let { SoftwareE2eRsaKeys.publicKeyPem(appContext)!! }

/** A second user with a key pair whose public half is on the server, writing E2E as the app does. */
class Peer(val user: TestUser) {
    val keys = rsa()
    val pem = pem(keys.public)
    val token = user.token()
    val id get() = user.id

    init {
        post("/api/user/public_key", "public_key_pem" to pem)
    }

    fun post(path: String, vararg fields: Pair<String, Any>) = callAs(token, "POST", path, Gson().toJson(mapOf(*fields)))

    fun send(to: Int, text: String) =
        post("/api/messages", "from_id" to id, "to_id" to to, "text" to ChatMessageCipher.encryptUtf8(text, myPem(), keys.public))

    private fun call(request: Request.Builder): String =
        OkHttpClient().newCall(request.header("Authorization", "Bearer $token").build()).execute().use { it.body!!.string() }

    /** An attachment as ChatActivity uploads it: E2F2 blob, its real name inside the E2 text. */
    fun sendFile(to: Int, name: String, data: ByteArray) {
        val blob = File.createTempFile("e2_", ".bin")
        AttachmentCipher.encryptStreamToFile(data.inputStream(), blob, myPem(), keys.public)
        val text = ChatMessageCipher.encryptUtf8(AttachmentE2Meta.jsonForUpload("", name), myPem(), keys.public)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("from_id", "$id").addFormDataPart("to_id", "$to").addFormDataPart("text", text)
            .addFormDataPart("file", blob.name, blob.readBytes().toRequestBody("application/octet-stream".toMediaType()))
            .build()
        call(Request.Builder().url(ApiClient.currentBaseUrl.trimEnd('/') + "/api/messages").post(body))
    }

    /** The thread with [other] as the server keeps it, read with this user's token. */
    fun thread(other: TestUser): List<MessageDto> = Gson().fromJson(
        call(Request.Builder().url(ApiClient.currentBaseUrl.trimEnd('/') + "/api/messages?from_id=$id&to_id=${other.id}")),
        Array<MessageDto>::class.java,
    ).toList()
}

/** Taps [itemId] in the latest popup menu (an androidx PopupMenu). */
fun pickPopupItem(itemId: Int) {
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
    val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
    list.performItemClick(null, pos, list.adapter.getItemId(pos))
}
