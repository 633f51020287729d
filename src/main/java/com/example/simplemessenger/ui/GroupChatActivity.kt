/*
 * Runs a group chat screen: it shows the group's stored messages, keeps them in step with the
 * server, and sends new text and files end-to-end encrypted. onCreate wires the views, then starts
 * three observer loops and an initial sync on the lifecycle scope. After that sync,
 * refreshGroupState enables or disables writing. Sending goes through post: the send lambda runs
 * on IO, fetches recipient keys, encrypts and uploads. A successful reply triggers another sync,
 * and the result reaches a done callback on Main. The adapter diffs each new message list and
 * rebinds every row when member avatar revisions change. groupId and currentUserId are set in
 * onCreate and read by every later step.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.AttachmentE2Meta
import com.example.simplemessenger.crypto.ChatMessageCipher
import com.example.simplemessenger.crypto.GroupAttachmentCipher
import com.example.simplemessenger.crypto.GroupMessageCipher
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.AvatarUrlHelper
import com.example.simplemessenger.data.GroupMessageEnvelopeResponse
import com.example.simplemessenger.data.GroupSendMessageRequest
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.domain.GroupMessage
import com.example.simplemessenger.security.AppLockManager
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.security.PublicKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Групповой чат. Открывается с extras "group_id" и "group_name" (страница групп, пуш).
 * История — из Room, синхронизируется с сервером и по событиям группы; сообщения и файлы шифруются
 * под ключи всех активных участников и под свой.
 */
class GroupChatActivity : AppCompatActivity() {

    internal val appContainer: AppContainer by lazy(LazyThreadSafetyMode.NONE) {
        SimpleMessengerApp.instance.appContainer
    }

    /**
     * -1 marks a missing extra or stored id; every sync, key lookup and send uses these values as
     * they are.
     */
    internal var groupId: Int = -1
    internal var currentUserId: Int = -1
    private var groupName: String = ""

    internal lateinit var adapter: GroupMessagesAdapter
    internal lateinit var rv: RecyclerView
    internal lateinit var etMessage: EditText
    private lateinit var btnSend: View
    private lateinit var btnAttach: View

    /**
     * GetContent returns null when the picker is cancelled; the isFinishing check keeps a late
     * result from starting an upload for a closing screen.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !isFinishing) sendAttachment(uri)
    }

    /** The details screen answers 7101 when the group was deleted: the chat closes with it. */
    private val detailsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 7101) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_chat)
        // Configures the shared API client from stored prefs before any request below runs.
        ApiClient.initFromPrefs(this)

        groupId = intent.getIntExtra("group_id", -1)
        groupName = intent.getStringExtra("group_name") ?: ""
        // The push starts this screen without a user id; the session's own id is in prefs.
        currentUserId = getSharedPreferences("jambo", MODE_PRIVATE).getInt("user_id", -1)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarGroupChat)
        setSupportActionBar(toolbar)
        supportActionBar?.title = groupName
        // Tapping the toolbar opens the details screen through detailsLauncher, so its delete
        // result can close this chat.
        toolbar.setOnClickListener {
            detailsLauncher.launch(
                Intent(this, GroupDetailsActivity::class.java)
                    .putExtra("group_id", groupId)
                    .putExtra("group_name", groupName)
            )
        }

        rv = findViewById(R.id.rvGroupMessages)
        etMessage = findViewById(R.id.etGroupMessage)
        btnSend = findViewById(R.id.btnSendGroupMessage)
        btnAttach = findViewById(R.id.btnAttachGroupMessage)
        // The adapter needs currentUserId to choose between own and other layouts, so it is built
        // after the id is read.
        adapter = GroupMessagesAdapter(currentUserId) { openAttachment(it) }
        // stackFromEnd keeps the list anchored at the bottom, where the newest messages sit.
        rv.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rv.adapter = adapter

        btnSend.setOnClickListener { sendText() }
        btnAttach.setOnClickListener { pickFileLauncher.launch("*/*") }

        // These loops run on the lifecycle scope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { observeMessagesLoop() }
        lifecycleScope.launch { observeMembersLoop() }
        lifecycleScope.launch { observeGroupEventsLoop() }
        // A failed initial sync is swallowed, so refreshGroupState still runs and applies the
        // write permission.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { appContainer.syncGroupMessagesUseCase(currentUserId, groupId) }
            refreshGroupState()
        }
    }

    override fun onResume() {
        super.onResume()
        AppLockManager.ensureUnlocked(this)
        // The push service shows no banner for the group that is open.
        getSharedPreferences("jambo", MODE_PRIVATE).edit().putInt("active_group_id", groupId).apply()
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause, so the open-group marker does not outlive this screen being in front.
        getSharedPreferences("jambo", MODE_PRIVATE).edit().putInt("active_group_id", -1).apply()
    }

    /**
     * Syncs the group and its members (the avatars follow from Room) and applies whether this user
     * may write. A failed sync keeps the screen as it is.
     */
    internal suspend fun refreshGroupState() {
        // An exception or a null result returns early, leaving the inputs as they were.
        val detail = runCatching { appContainer.syncGroupDetailUseCase(currentUserId, groupId) }.getOrNull() ?: return
        val canWrite = detail.group.canWrite
        withContext(Dispatchers.Main) {
            etMessage.isEnabled = canWrite
            btnSend.isEnabled = canWrite
            btnAttach.isEnabled = canWrite
            // A null hint clears it when writing is allowed; otherwise the disabled message shows
            // in the empty field.
            etMessage.hint = if (canWrite) null else getString(R.string.groups_write_disabled)
        }
    }

    /**
     * Lowercases the text after the last dot, so "Photo.JPG" looks up "jpg"; a name without a dot
     * gives an empty extension, and an unknown type falls back to application/octet-stream.
     */
    internal fun mimeForFileName(fileName: String?): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName?.substringAfterLast('.', "")?.lowercase())
            ?: "application/octet-stream"

    /**
     * The keys a message is encrypted to: every active member's server key (members without one are
     * left out) and this device's own public key.
     */
    private suspend fun recipientKeys(): Pair<Map<Int, String>, PublicKey> {
        // Creates the device key pair if needed, so the forced unwrap of its PEM on the next line
        // expects a key to exist.
        SoftwareE2eRsaKeys.ensureKeyPair(this)
        val own = ChatMessageCipher.pemToPublicKey(SoftwareE2eRsaKeys.publicKeyPem(this)!!)
        // Active members are read from Room, not from the server.
        val members = appContainer.getDatabase().groupMemberDao().listActiveMembers(currentUserId, groupId)
        // Makes one key request per other member; a failed request or a blank PEM drops that
        // member. Example: three other members with one failed request give a map of two entries.
        val keys = members.filter { it.userId != currentUserId }.mapNotNull { m ->
            runCatching { ApiClient.api.getPublicKey(m.userId).public_key_pem }.getOrNull()
                ?.takeIf { it.isNotBlank() }?.let { m.userId to it }
        }.toMap()
        return keys to own
    }

    /**
     * Posts off the main thread; after a success the thread is synced so the message shows even
     * without the realtime echo. [done] reports on the main thread.
     */
    private fun post(
        send: suspend () -> GroupMessageEnvelopeResponse?,
        done: suspend (GroupMessageEnvelopeResponse?, GroupChatActivity) -> Unit,
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            val response = runCatching { send() }.getOrNull()
            // A null response skips the sync and reaches done as null; it comes from an exception
            // or from a send lambda that returned null.
            if (response?.success == true) {
                runCatching { appContainer.syncGroupMessagesUseCase(currentUserId, groupId) }
            }
            // this@GroupChatActivity is passed so the done callbacks can work with the activity on
            // Main.
            withContext(Dispatchers.Main) { done(response, this@GroupChatActivity) }
        }
    }

    private fun sendText() {
        val text = etMessage.text.toString().trim()
        // Whitespace-only input sends nothing.
        if (text.isEmpty()) return
        post({
            val (keys, own) = recipientKeys()
            // If encryptUtf8 returns null, the lambda returns null, so nothing is sent and done
            // receives null.
            GroupMessageCipher.encryptUtf8(text, keys, currentUserId, own)?.let {
                ApiClient.api.sendGroupMessage(groupId, GroupSendMessageRequest(it))
            }
        }, ::sendTextDone)
    }

    /** The file goes encrypted (GE2F1); its real name and the typed caption travel in the encrypted text. */
    private fun sendAttachment(uri: Uri) {
        // Read on the main thread before posting, because the lambda runs on IO.
        val caption = etMessage.text.toString().trim()
        post({
            val name = displayName(uri)
            val (keys, own) = recipientKeys()
            // The timestamp keeps separate uploads from sharing one cache file name.
            val encrypted = File(cacheDir, "group_e2_${System.currentTimeMillis()}.bin")
            try {
                // A null stream throws here; the runCatching in post turns that into a null
                // response.
                val ok = contentResolver.openInputStream(uri)!!.use {
                    GroupAttachmentCipher.encryptStreamToFile(it, encrypted, keys, currentUserId, own)
                }
                val text = GroupMessageCipher.encryptUtf8(AttachmentE2Meta.jsonForUpload(caption, name), keys, currentUserId, own)
                // If either the file or the metadata failed to encrypt, the lambda returns null
                // without uploading.
                if (!ok || text == null) {
                    null
                } else {
                    // Sends the encrypted metadata as a text part and the encrypted file under the
                    // "file" form field.
                    ApiClient.api.sendGroupMessageMultipart(
                        groupId,
                        text.toRequestBody("text/plain".toMediaType()),
                        MultipartBody.Part.createFormData(
                            "file",
                            encrypted.name,
                            encrypted.asRequestBody("application/octet-stream".toMediaType()),
                        ),
                    )
                }
            } finally {
                // Runs after success, failure and exception alike, so the encrypted copy is
                // removed after every attempt.
                encrypted.delete()
            }
        }, ::sendAttachmentDone)
    }

    /**
     * Falls back from the provider's DISPLAY_NAME to the URI's last path segment and then to
     * "file"; a query error counts as no name.
     */
    private fun displayName(uri: Uri): String =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "file"

    private fun openAttachment(message: GroupMessage) {
        // Caching runs on IO; showing the file is switched back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val file = ensureGroupAttachmentCached(message, this@GroupChatActivity)
            withContext(Dispatchers.Main) { showGroupAttachment(message, file, this@GroupChatActivity) }
        }
    }

    /** Own messages on the right, the others' with sender and avatar; a tap on an attachment opens it. */
    class GroupMessagesAdapter(
        private val myUserId: Int,
        private val onOpenAttachment: (GroupMessage) -> Unit,
    ) : RecyclerView.Adapter<GroupMessagesAdapter.VH>() {
        private val items = ArrayList<GroupMessage>()
        /**
         * Maps member id to avatar revision; a member missing from the map uses revision 0.
         */
        private var avatarRevisions: Map<Int, Int> = emptyMap()

        fun submit(list: List<GroupMessage>) {
            // The diff is computed while items still holds the old list, before that list is
            // replaced.
            val diff = DiffUtil.calculateDiff(GroupMessageDiffCallback(items, list))
            items.clear()
            items.addAll(list)
            diff.dispatchUpdatesTo(this)
        }

        fun submitMemberAvatars(revisions: Map<Int, Int>) {
            avatarRevisions = revisions
            // Any row's avatar may change, so all rows are rebound.
            notifyDataSetChanged()
        }

        /**
         * 0 selects the own-message layout and 1 the others' layout; onCreateViewHolder relies on
         * these two values.
         */
        override fun getItemViewType(position: Int) = if (items[position].fromUserId == myUserId) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val layout = if (viewType == 0) R.layout.item_group_message_me else R.layout.item_group_message_other
            return VH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val m = items[position]
            // Attachment rows show a paperclip line with the file name above the text.
            holder.text.text = if (m.hasAttachment) "📎 ${m.fileName ?: ""}\n${m.text}" else m.text
            // For a timestamp shaped yyyy-MM-ddTHH:mm:ss, characters 11 to 15 are HH:mm; a value
            // shorter than 16 characters shows no time.
            holder.time.text = if (m.createdAt.length >= 16) m.createdAt.substring(11, 16) else ""
            // Falls back to the sender id, shown as #7 for user 7, when no name is stored.
            holder.sender?.text = m.fromName ?: "#${m.fromUserId}"
            holder.avatar?.let { iv ->
                val url = AvatarUrlHelper.url(m.fromUserId, avatarRevisions[m.fromUserId] ?: 0)
                // When no URL is returned, the launcher icon is shown instead.
                if (url == null) iv.setImageResource(R.mipmap.ic_launcher) else iv.load(url)
            }
            // Every row gets a listener, but only attachment rows act on the tap.
            holder.itemView.setOnClickListener { if (m.hasAttachment) onOpenAttachment(m) }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * One holder class serves both layouts, so each view is looked up by its own-layout id
             * first and its other-layout id second. Sender and avatar are nullable, and binding
             * skips them when the inflated layout lacks them.
             */
            val text: TextView = v.findViewById(R.id.tvGroupMessageTextMe) ?: v.findViewById(R.id.tvGroupMessageTextOther)
            val time: TextView = v.findViewById(R.id.tvGroupMessageTimeMe) ?: v.findViewById(R.id.tvGroupMessageTimeOther)
            val sender: TextView? = v.findViewById(R.id.tvGroupMessageSenderOther)
            val avatar: ImageView? = v.findViewById(R.id.ivGroupMessageAvatar)
        }
    }
}
