/*
 * Runs a one-to-one chat screen: a cached history shows at once, then a polling loop and, when its
 * flag is on, a thread collector keep the list current. Outgoing text, files, GIFs and voice
 * recordings are first shown as local echoes with high temporary ids, then confirmed with the
 * server's id or removed, depending on the peer-key trust check, encryption and the server's
 * reply. The peer's key info is resolved on resume and before sends and calls, kept in
 * peerTrustInfo and mirrored in the header's trust label and button. Voice is recorded with
 * MediaRecorder while the button is held and goes through the same upload path as files. onPause
 * stops polling and recording and saves the draft and the shown thread on the application scope.
 */
package com.example.simplemessenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.AttachmentCipher
import com.example.simplemessenger.crypto.AttachmentE2Meta
import com.example.simplemessenger.crypto.ChatMessageCipher
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.crypto.UserCryptoManager
import com.example.simplemessenger.data.ActiveChatRequest
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.CallInviteRequest
import com.example.simplemessenger.data.KeyTrustStatus
import com.example.simplemessenger.data.MarkReadRequest
import com.example.simplemessenger.data.MessageDto
import com.example.simplemessenger.data.MessengerWebSocket
import com.example.simplemessenger.data.PeerKeyTrustInfo
import com.example.simplemessenger.data.PeerKeyTrustResolver
import com.example.simplemessenger.data.PeerKeyTrustStore
import com.example.simplemessenger.data.SendMessageRequest
import com.example.simplemessenger.data.SendMessageResponse
import com.example.simplemessenger.data.StreamPartRequestBody
import com.example.simplemessenger.data.UploadProgressThrottle
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.data.foundation.toDomainMessage
import com.example.simplemessenger.security.AppLockManager
import com.example.simplemessenger.security.AppLockPrefs
import com.example.simplemessenger.ui.widget.VoiceEqualizerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.IOException
import java.security.PrivateKey
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import retrofit2.HttpException

/**
 * Переписка 1:1. Открывается с extras current_user_id / current_user_name / target_user_id /
 * target_user_name (ContactsActivity, push). История: кэш, затем сервер (опрос) и Room-тред
 * (realtime); отправка текста E2E с локальным эхом; ключ собеседника и его доверие; вложения,
 * голосовые и панель эмодзи/стикеров/GIF.
 */
class ChatActivity : AppCompatActivity() {

    /**
     * NONE mode skips locking; the value is the app-wide container, taken on first use.
     */
    internal val appContainer: AppContainer by lazy(LazyThreadSafetyMode.NONE) {
        SimpleMessengerApp.instance.appContainer
    }

    /** -1 stands for a missing extra. */
    internal var currentUserId: Int = -1
    /**
     * From the target_user_id extra; -1 when missing, like currentUserId.
     */
    internal var targetUserId: Int = -1
    internal var targetUserName: String = ""

    /** Owner and peer of this thread, fixed at creation; persisted chunks are keyed by it. */
    internal var chatKey: Pair<Int, Int> = -1 to -1

    internal lateinit var adapter: MessagesAdapter
    internal lateinit var rvMessages: RecyclerView
    internal lateinit var etMessage: EditText
    private lateinit var btnSend: Button
    private lateinit var tvChatName: TextView
    private lateinit var tvChatStatus: TextView
    private lateinit var viewOnlineDot: View
    private lateinit var tvPeerTrust: TextView
    private lateinit var btnPeerTrust: Button
    /**
     * Created in onCreate and released in onDestroy before super.onDestroy.
     */
    private lateinit var rowCallbacks: ChatRowCallbacks

    /** Newest message id on screen; -1 while nothing has loaded. */
    internal var lastMessageId: Int = -1
    /**
     * Set true by refreshMessagesAndScroll just before it submits a full chunk.
     */
    internal var forceScrollToBottom: Boolean = false
    /** The thread as the Room observer last delivered it, before local echoes are laid over it. */
    internal var baseMessagesForUi: List<MessageDto> = emptyList()

    /**
     * Only sendTextMessage checks this flag, so a second tap while a typed send runs is ignored;
     * picker sends do not touch it.
     */
    internal val textSendInFlight = AtomicBoolean(false)
    internal val peerRefreshMutex = Mutex()
    /** Set by btnCancelUpload; the upload body stops at its next chunk. */
    internal val uploadUserPressedCancel = AtomicBoolean(false)

    private lateinit var uploadProgressRow: View
    private lateinit var uploadProgress: ProgressBar
    private lateinit var tvUploadBytes: TextView
    private lateinit var voiceRecordingPanel: View
    private lateinit var voiceRecordEqualizer: VoiceEqualizerView
    private lateinit var tvVoiceRecordTime: TextView
    /**
     * Non-null only while a recording runs: startVoiceRecording returns early when it is set, and
     * stopVoiceRecording clears it first.
     */
    private var voiceRecorder: MediaRecorder? = null
    private var voiceFile: File? = null
    /**
     * elapsedRealtime at start; both the ticker's label and the minimum-hold check measure from
     * it.
     */
    private var voiceStartedAt = 0L
    private var voiceTicker: Job? = null

    /**
     * The uri is null when the picker is dismissed; a result that arrives while the activity is
     * finishing is dropped.
     */
    private val pickAttachment = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !isFinishing) sendAttachment(uri)
    }
    /**
     * Only a denial is reported; a grant starts nothing by itself.
     */
    private val askMicrophone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(this, R.string.microphone_permission_denied, Toast.LENGTH_SHORT).show()
    }

    /** Optimistic copies of messages being sent; their ids sort after every server id. */
    private val localEchoes = mutableListOf<MessageDto>()
    /**
     * Increases by one per echo, so each echo in this activity gets a distinct id starting at
     * OPTIMISTIC_ID_BASE.
     */
    private var nextOptimisticId = OPTIMISTIC_ID_BASE
    /** The peer's key as last resolved (open, resume, trust); read by the send on IO. */
    @Volatile
    private var peerTrustInfo: PeerKeyTrustInfo? = null
    /**
     * startPolling cancels this job before launching a new one, so there is at most one poll loop.
     */
    private var pollingJob: Job? = null
    /** Newest incoming id already reported read, so each unread batch is posted once. */
    private var lastMarkedReadId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // Must run before any ApiClient.api call in this activity.
        ApiClient.initFromPrefs(this)

        currentUserId = intent.getIntExtra("current_user_id", -1)
        targetUserId = intent.getIntExtra("target_user_id", -1)
        targetUserName = intent.getStringExtra("target_user_name") ?: ""
        // Taken from the two extras, so a missing extra gives -1 in the key.
        chatKey = currentUserId to targetUserId

        tvChatName = findViewById(R.id.tvChatName)
        tvChatStatus = findViewById(R.id.tvChatStatus)
        viewOnlineDot = findViewById(R.id.viewOnlineDot)
        tvPeerTrust = findViewById(R.id.tvPeerTrust)
        btnPeerTrust = findViewById(R.id.btnPeerTrust)
        rvMessages = findViewById(R.id.rvMessages)
        etMessage = findViewById(R.id.etMessage)
        btnSend = findViewById(R.id.btnSend)
        uploadProgressRow = findViewById(R.id.uploadProgressRow)
        uploadProgress = findViewById(R.id.uploadProgress)
        tvUploadBytes = findViewById(R.id.tvUploadBytes)
        voiceRecordingPanel = findViewById(R.id.voiceRecordingPanel)
        voiceRecordEqualizer = findViewById(R.id.voiceRecordEqualizer)
        tvVoiceRecordTime = findViewById(R.id.tvVoiceRecordTime)

        tvChatName.text = targetUserName
        // The header starts offline until loadPeerPresence on resume reports otherwise.
        bindPeerPresence(false)
        rowCallbacks = ChatRowCallbacks(this)
        adapter = MessagesAdapter(lifecycleScope, currentUserId, rowCallbacks)
        // stackFromEnd keeps a short thread at the bottom, next to the input.
        rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages.adapter = adapter

        // The cached history shows at once; the first poll replaces it with the server's.
        val cached = decryptForUi(loadCachedMessages())
        if (cached.isNotEmpty()) {
            adapter.markLastAnimatedId(cached.last().id)
            adapter.submitList(cached)
        }

        btnSend.setOnClickListener { sendTextMessage() }
        btnPeerTrust.setOnClickListener { showPeerTrustDialog() }
        // The wildcard type lets the picker offer any document; the result comes back through
        // pickAttachment.
        findViewById<View>(R.id.btnAttach).setOnClickListener { pickAttachment.launch("*/*") }
        findViewById<View>(R.id.btnChatExtras).setOnClickListener { ChatExtrasPicker.show(this) }
        // Only the flag is set; the running upload sees it through the cancel getter handed to
        // StreamPartRequestBody, and uploadAttachment reads it when it reports Failed.
        findViewById<View>(R.id.btnCancelUpload).setOnClickListener { uploadUserPressedCancel.set(true) }
        // onVoiceTouch returns true, which keeps the touch stream for this view, so the up and
        // cancel events reach the listener too.
        findViewById<View>(R.id.btnVoice).setOnTouchListener { _, event -> onVoiceTouch(event) }
        findViewById<View>(R.id.btnCall).setOnClickListener { placeCall(video = false) }
        findViewById<View>(R.id.btnVideoCall).setOnClickListener { placeCall(video = true) }

        lifecycleScope.launch {
            // A draft only fills an input the user has not typed into yet.
            if (ChatActivityDraftsEnabled(this@ChatActivity).run()) {
                val draft = loadDraft()
                if (!draft.isNullOrEmpty() && etMessage.text.isEmpty()) etMessage.setText(draft)
            }
        }
        lifecycleScope.launch {
            if (ChatActivityRoomChatEnabled(this@ChatActivity).run()) {
                // The bootstrap runs once per creation, outside repeatOnLifecycle; the collector
                // below restarts each time the screen returns to STARTED.
                ChatActivityBootstrapThread(this@ChatActivity).run()
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    ChatActivityMessagesCollector(this@ChatActivity).run()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Launched apart from the thread flag above, so peer signals are collected whether
                // or not the thread collector runs.
                ChatActivityIncomingPeerCollector(this@ChatActivity).run()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppLockManager.ensureUnlocked(this)
        // The push service shows no banner for the chat that is open.
        getSharedPreferences("jambo", Context.MODE_PRIVATE).edit { putInt("active_peer_id", targetUserId) }
        MessengerWebSocket.ensureConnected(this)
        // Every resume resolves the peer key again, so a key that changed while the screen was
        // away shows in the header before the next send.
        refreshPeerTrust()
        lifecycleScope.launch(Dispatchers.IO) { loadPeerPresence() }
        // Starts a fresh loop on each resume; onPause cancels it.
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with startPolling in onResume, so no poll runs while paused.
        pollingJob?.cancel()
        // A recording still held when the screen pauses is discarded, not sent.
        stopVoiceRecording(send = false)
        getSharedPreferences("jambo", Context.MODE_PRIVATE).edit { putInt("active_peer_id", -1) }
        // Ids, draft and list are captured on the main thread before the launch, so the background
        // block reads no views or adapter.
        val userId = currentUserId
        val peerId = targetUserId
        val draft = etMessage.text.toString()
        // Local echoes are filtered out, so copies that were never confirmed are not saved as
        // history.
        val shown = adapter.currentList.filterNot { it.is_local_echo }
        // Leaving the chat outlives this activity: the draft, the shown thread and the active
        // chat are written on the application scope.
        SimpleMessengerApp.instance.applicationScope.launch {
            if (ChatActivityDraftsEnabled(this@ChatActivity).run()) {
                appContainer.saveDraftUseCase(userId, peerId, draft)
            }
            savePausedMessages(applicationContext, userId, peerId, shown)
            // Sent with only the user id; runCatching drops any failure.
            runCatching { ApiClient.api.setActiveChat(ActiveChatRequest(user_id = userId)) }
        }
    }

    override fun onDestroy() {
        rowCallbacks.release()
        super.onDestroy()
    }

    // ——— header ———

    private fun bindPeerPresence(online: Boolean) {
        tvChatStatus.setText(if (online) R.string.status_online else R.string.status_offline)
        viewOnlineDot.setBackgroundResource(
            if (online) R.drawable.bg_online_dot_online else R.drawable.bg_online_dot_offline,
        )
    }

    /** The peer's online state, from the user list; a failed request leaves the header as it is. */
    private suspend fun loadPeerPresence() {
        val peer = try {
            // Any failure and a peer missing from the user list both end at the elvis return, and
            // the main thread is entered only with a result.
            ApiClient.api.getUsers(currentUserId).find { it.id == targetUserId }
        } catch (_: Exception) {
            null
        } ?: return
        withContext(Dispatchers.Main) {
            // isFinishing stops a late result from binding views after the user has left.
            if (!isFinishing) bindPeerPresence(peer.is_online)
        }
    }

    // ——— the message list ———

    /** Device keys first, the legacy keystore key last. */
    private fun privateKeys(): List<PrivateKey> {
        // ensureKeyPair runs first so a device key exists; any failure gives an empty list instead
        // of an exception.
        val soft = runCatching {
            SoftwareE2eRsaKeys.ensureKeyPair(this)
            SoftwareE2eRsaKeys.getPrivateKeys(this)
        }.getOrNull().orEmpty()
        // A missing or failing legacy key is simply left out through listOfNotNull.
        val legacy = runCatching { UserCryptoManager.getPrivateKey(this) }.getOrNull()
        return soft + listOfNotNull(legacy)
    }

    /**
     * E2 texts decrypted for display; an attachment's caption and real file name come from the
     * metadata inside its text. Plain texts pass unchanged.
     */
    internal fun decryptForUi(messages: List<MessageDto>): List<MessageDto> {
        // With no E2 text in the list, it is returned as it is and no keys are loaded.
        if (messages.none { it.text.trim().startsWith("E2:") }) return messages
        val keys = privateKeys()
        return messages.map { m ->
            if (!m.text.trim().startsWith("E2:")) return@map m
            val plain = ChatMessageCipher.decryptIfNeeded(m.text, m.from_id, currentUserId, keys)
            val parsed = AttachmentE2Meta.parseDecryptedText(plain)
            // For an encrypted attachment the row shows the caption from the metadata, and the
            // original name replaces the server's file name, which for such uploads is the temp
            // e2_ name from uploadAttachment.
            if (parsed.isE2AttachmentMeta) {
                m.copy(text = parsed.displayText, file_name = parsed.originalFileName ?: m.file_name)
            } else {
                m.copy(text = plain)
            }
        }
    }

    /** The Room thread, decrypted, with the echoes still in flight laid over it. */
    internal suspend fun submitUiMessages(messages: List<MessageDto>, onCommitted: () -> Unit) {
        // Decryption runs on Default; the code after it returns to the caller's context, where
        // localEchoes and the adapter are used, so callers run this from the main thread.
        val shown = withContext(Dispatchers.Default) { decryptForUi(messages) }
        // An echo whose id already appears in the thread is dropped, so the same message is not
        // shown twice.
        val echoes = localEchoes.filter { echo -> shown.none { it.id == echo.id } }
        // onCommitted runs only after the adapter has committed this merged list.
        adapter.submitList((shown + echoes).sortedWith(MessageIdComparator())) { onCommitted() }
    }

    private fun addLocalEcho(text: String): Int {
        // Returns this temporary id, which the send path later passes to confirm or remove the
        // echo.
        val id = nextOptimisticId++
        val echo = MessageDto(
            id = id,
            from_id = currentUserId,
            to_id = targetUserId,
            text = text,
            created_at = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
            is_local_echo = true,
            is_pending_local = true,
        )
        localEchoes.add(echo)
        // Appended to what is on screen now, then scrolled to the end once the list is committed.
        adapter.submitList(adapter.currentList + echo) {
            rvMessages.scrollToPosition(adapter.itemCount - 1)
        }
        return id
    }

    internal fun removeLocalEchoMessage(optimisticId: Int) {
        // Removed from both the echo list and the shown list, so a later submitUiMessages cannot
        // bring it back.
        localEchoes.removeAll { it.id == optimisticId }
        adapter.submitList(adapter.currentList.filterNot { it.id == optimisticId })
    }

    /** The echo becomes the server's message; without a server id it is dropped for the poll to bring. */
    internal fun confirmLocalEchoMessage(optimisticId: Int, serverId: Int?, createdAt: String?, text: String) {
        val echo = localEchoes.find { it.id == optimisticId }
        // This also covers an echo already removed by another path; the id is then only filtered
        // from the shown list.
        if (serverId == null || echo == null) {
            removeLocalEchoMessage(optimisticId)
            return
        }
        localEchoes.remove(echo)
        val confirmed = echo.copy(
            id = serverId,
            text = text,
            created_at = createdAt ?: echo.created_at,
            is_local_echo = false,
            is_pending_local = false,
        )
        // Rows with the echo's id and with the server's id are both dropped first, so a server row
        // already brought by polling is not shown twice.
        val rest = adapter.currentList.filterNot { it.id == optimisticId || it.id == serverId }
        adapter.submitList((rest + confirmed).sortedWith(MessageIdComparator()))
    }

    // ——— polling and refresh ———

    /** Polls while resumed; onPause cancels it. SinceIdCalculator decides full or incremental. */
    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch {
            var tick = 0
            while (isActive) {
                // A negative result ends the loop until the next resume starts a new one.
                val sinceId = SinceIdCalculator(this@ChatActivity, tick)(this)
                if (sinceId < 0) break
                val list = withContext(Dispatchers.IO) { fetchPolledMessages(this, sinceId) }
                // A null list skips this tick's submit and read mark, but the loop goes on.
                if (list != null) {
                    submitPolledChunk(sinceId, list)
                    markPeerMessagesReadIfNeeded(list)
                }
                // The tick count advances even when a fetch gave nothing, so SinceIdCalculator
                // sees every round.
                tick++
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Both directions of the thread since [sinceId], decrypted. One network failure is retried;
     * a 401 sends the user to login before the error goes up.
     */
    internal suspend fun fetchMessagesWithRetry(sinceId: Int): List<MessageDto> {
        var attempt = 0
        while (true) {
            try {
                return decryptForUi(ApiClient.api.getMessages(currentUserId, targetUserId, sinceId))
            } catch (e: HttpException) {
                // The relogin starts on the main thread, and the HttpException is still rethrown
                // so callers see it.
                if (e.code() == 401) withContext(Dispatchers.Main) { forceReloginIfActive() }
                throw e
            } catch (e: IOException) {
                // Example: the first IOException waits 500 ms and retries; the second is rethrown,
                // so there are two attempts in all.
                if (++attempt >= 2) throw e
                delay(500L)
            }
        }
    }

    /**
     * Polled rows go to the legacy cache and to Room: a full sync replaces the thread (an empty one
     * clears the cache), a chunk merged into the shown list is saved as that list.
     */
    internal suspend fun persistChunk(messages: List<MessageDto>, key: Pair<Int, Int>, fullSync: Boolean) {
        // Echo rows never reach the cache or Room, only messages the server knows.
        val rows = messages.filterNot { it.is_local_echo }
        val domain = rows.map { it.toDomainMessage() }
        if (fullSync) {
            PollingSaveTask(rows, this, true).execute()
            appContainer.replaceChatSnapshotUseCase(key.first, key.second, domain)
        } else {
            saveMergedMessages(rows)
            appContainer.mergeChatChunkUseCase(key.first, key.second, domain)
        }
    }

    /** A realtime or push signal from the peer: the whole thread again (read marks, deletions) and the header. */
    internal suspend fun refreshMessagesAndScroll() {
        // Presence comes first; it swallows its own errors, so a failed lookup does not stop the
        // message fetch.
        loadPeerPresence()
        // sinceId 0 asks for the whole thread; a null from fetchListQuietly ends the refresh
        // without a message.
        val list = fetchListQuietly(0) ?: return
        withContext(Dispatchers.Main) {
            // The fetch may end after the user left; nothing is submitted then.
            if (isFinishing) return@withContext
            forceScrollToBottom = true
            submitPolledChunk(0, list)
            markPeerMessagesReadIfNeeded(list)
        }
    }

    /** Reports the peer's messages read once per new unread batch; the peer's receipts follow. */
    private fun markPeerMessagesReadIfNeeded(messages: List<MessageDto>) {
        // Only unread messages from the peer count, and lastOrNull takes the last one in list
        // order as the newest.
        val newest = messages.lastOrNull { it.from_id == targetUserId && !it.is_read }?.id ?: return
        // Example: with lastMarkedReadId 42, unread peer ids 40 and 42 post nothing; a new unread
        // 45 posts once and records 45.
        if (newest <= lastMarkedReadId) return
        lastMarkedReadId = newest
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The request carries no message id; newest only decides whether to post.
                ApiClient.api.markRead(MarkReadRequest(reader_id = currentUserId, peer_id = targetUserId))
            } catch (_: Exception) {
                // The next poll tries again.
                lastMarkedReadId = 0
            }
        }
    }

    // ——— sending text ———

    internal fun setTextSendingUi(enabled: Boolean) {
        btnSend.isEnabled = enabled
    }

    /** An emoji from the extras picker goes as a message of its own; the input keeps what was typed. */
    internal fun sendStickerOrEmojiFromPicker(text: String) {
        // The input is left as it is, and the send does not use textSendInFlight, so it can
        // overlap a typed send.
        val optimisticId = addLocalEcho(text)
        lifecycleScope.launch(Dispatchers.IO) { sendTextE2e(optimisticId, text, clearInput = false) }
    }

    /**
     * Stickers take the same path as emoji.
     */
    internal fun sendStickerFromPicker(text: String) = sendStickerOrEmojiFromPicker(text)

    private fun sendTextMessage() {
        // An empty input or a send already in flight returns before any echo is added.
        val text = etMessage.text.toString().trim()
        if (text.isEmpty() || !textSendInFlight.compareAndSet(false, true)) return
        // Disabled until endTextSend runs in the finally below, which happens even when
        // sendTextE2e throws or returns early.
        setTextSendingUi(false)
        val optimisticId = addLocalEcho(text)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                sendTextE2e(optimisticId, text)
            } finally {
                withContext(Dispatchers.Main) { endTextSend() }
            }
        }
    }

    /**
     * Encrypted to the peer's key as the header shows it (fetched again while it has none) and to
     * one's own; refused without a peer key or while that key is not trusted.
     */
    private suspend fun sendTextE2e(optimisticId: Int, text: String, clearInput: Boolean = true) {
        // A cached NO_KEY counts as unknown and is fetched again; any other cached state,
        // UNVERIFIED included, is used without a fetch.
        val info = peerTrustInfo?.takeIf { it.status != KeyTrustStatus.NO_KEY }
            ?: PeerKeyTrustResolver.fetch(this, currentUserId, targetUserId).also {
                withContext(Dispatchers.Main) { applyPeerPublicKeyIfActive(it) }
            }
        val peerPem = info.publicKeyPem
        if (info.status == KeyTrustStatus.NO_KEY || peerPem == null) {
            withContext(Dispatchers.Main) {
                removeEchoForOptimisticSend(optimisticId)
                showMissingEncryptionKey()
            }
            return
        }
        // UNVERIFIED and CHANGED both end here: the echo goes and the dialog's text depends on
        // which case it is.
        if (info.status != KeyTrustStatus.TRUSTED) {
            withContext(Dispatchers.Main) {
                RemoveLocalEchoTask(this@ChatActivity, optimisticId).execute()
                if (!isFinishing) showTrustRequiredDialog(info)
            }
            return
        }
        try {
            SoftwareE2eRsaKeys.ensureKeyPair(this)
            // The double bang relies on ensureKeyPair on the line above having created the pair.
            val ownPub = ChatMessageCipher.pemToPublicKey(SoftwareE2eRsaKeys.publicKeyPem(this)!!)
            val cipherText = ChatMessageCipher.encryptUtf8(text, peerPem, ownPub)
            val resp = ApiClient.api.sendMessage(SendMessageRequest(currentUserId, targetUserId, cipherText))
            withContext(Dispatchers.Main) {
                // A reply with success false is a server refusal, toasted through
                // SendFailureToastTask; exceptions go to the catch below.
                if (resp.success) {
                    confirmEchoMessage(optimisticId, resp, text)
                    // The input is cleared only after success, so a failed send keeps the typed
                    // text; picker sends pass clearInput false.
                    if (clearInput) ClearMessageInputTask(this@ChatActivity).execute()
                } else {
                    removeEchoForOptimisticFailure(optimisticId)
                    SendFailureToastTask(this@ChatActivity, resp).execute()
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Any exception here, during encryption or the request, removes the echo and is
                // reported as a connection error.
                RemoveLocalEchoFallbackTask(this@ChatActivity, optimisticId).execute()
                ConnectionErrorTask(this@ChatActivity, e).execute()
            }
        }
    }

    /** A block on either side has its own text; otherwise the server's error, else [fallback]. */
    internal fun sendMessageFailureToast(resp: SendMessageResponse, fallback: String) {
        // Example: error_code "you_blocked_peer" shows message_send_blocked whatever error says;
        // with no known code and a blank error, the caller's fallback is shown.
        val text = when (resp.error_code) {
            "blocked_by_peer", "you_blocked_peer" -> getString(R.string.message_send_blocked)
            else -> resp.error?.takeIf { it.isNotBlank() } ?: fallback
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    // ——— deleting ———

    internal fun requestDeleteMessage(message: MessageDto) {
        // Nothing is deleted unless the positive button is pressed; the work then runs on IO.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_message_title)
            .setMessage(R.string.delete_message_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) { confirmDeleteMessage(message) }
            }
            .show()
    }

    /** Called off the main thread: Room and the legacy cache first, then the row on screen. */
    internal suspend fun applyMessageRemovedFromThread(messageId: Int) {
        appContainer.deleteChatMessageUseCase(currentUserId, targetUserId, messageId)
        withContext(Dispatchers.Main) {
            adapter.submitList(adapter.currentList.filterNot { it.id == messageId })
        }
    }

    // ——— the peer's key ———

    private fun refreshPeerTrust() {
        lifecycleScope.launch(Dispatchers.IO) {
            val info = PeerKeyTrustResolver.fetch(this@ChatActivity, currentUserId, targetUserId)
            withContext(Dispatchers.Main) { applyPeerPublicKeyIfActive(info) }
        }
    }

    internal fun bindPeerTrustInfo(info: PeerKeyTrustInfo) {
        peerTrustInfo = info
        val short = KeyFingerprint.short(info.fingerprint)
        // The when covers every KeyTrustStatus value as an expression, so a new status will not
        // compile without a label here.
        tvPeerTrust.text = when (info.status) {
            KeyTrustStatus.NO_KEY -> getString(R.string.key_trust_no_key)
            KeyTrustStatus.UNVERIFIED -> getString(R.string.key_trust_unverified_fmt, short)
            KeyTrustStatus.TRUSTED -> getString(R.string.key_trust_verified_fmt, short)
            KeyTrustStatus.CHANGED -> getString(R.string.key_trust_changed_fmt, short)
        }
        // Only a key that can be trusted now offers the button.
        btnPeerTrust.visibility = when (info.status) {
            KeyTrustStatus.UNVERIFIED, KeyTrustStatus.CHANGED -> View.VISIBLE
            else -> View.GONE
        }
        // The label matches the positive button of showPeerTrustDialog for the same status.
        btnPeerTrust.setText(
            if (info.status == KeyTrustStatus.CHANGED) R.string.key_trust_accept_new else R.string.key_trust_confirm,
        )
    }

    private fun showTrustRequiredDialog(info: PeerKeyTrustInfo) {
        // Shown when a send meets an unverified or changed key; its action opens the same trust
        // dialog as the header button.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.message_trust_required_title)
            .setMessage(
                if (info.status == KeyTrustStatus.CHANGED) R.string.message_trust_changed_message
                else R.string.message_trust_required_message,
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.message_trust_required_action) { _, _ -> showPeerTrustDialog() }
            .show()
    }

    /**
     * With trusted calls required (the default), the peer's current key must be trusted first; the
     * invite's answer opens the ringing screen.
     */
    private fun placeCall(video: Boolean) {
        lifecycleScope.launch {
            try {
                // Always resolved again rather than taken from peerTrustInfo, so the call is
                // checked against the current key.
                val info = withContext(Dispatchers.IO) { PeerKeyTrustResolver.fetch(this@ChatActivity, currentUserId, targetUserId) }
                applyPeerPublicKeyIfActive(info)
                // Example: with trusted calls required and status UNVERIFIED, the dialog shows and
                // no invite is sent; with the setting off, any status goes on to the invite.
                if (AppLockPrefs.isTrustedCallRequired(this@ChatActivity) && info.status != KeyTrustStatus.TRUSTED) {
                    MaterialAlertDialogBuilder(this@ChatActivity)
                        .setTitle(R.string.call_trust_required_title)
                        .setMessage(
                            if (info.status == KeyTrustStatus.CHANGED) R.string.call_trust_changed_message
                            else R.string.call_trust_required_message,
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.call_trust_required_action) { _, _ -> showPeerTrustDialog() }
                        .show()
                    return@launch
                }
                // The invite runs on IO; the coroutine resumes on Main for CallResultTask.
                val resp = withContext(Dispatchers.IO) { ApiClient.api.callInvite(CallInviteRequest(currentUserId, targetUserId, video)) }
                CallResultTask(this@ChatActivity, resp, video).execute()
            } catch (e: Exception) {
                // A connection failure (a 401 included) has its own message; anything else failed the call.
                if (e is IOException || e is HttpException) ConnectionErrorTask(this@ChatActivity, e).execute()
                else CallFailedToastTask(this@ChatActivity).execute()
            }
        }
    }

    private fun showPeerTrustDialog() {
        // Without key info or a fingerprint the dialog cannot show, so the call does nothing.
        val info = peerTrustInfo ?: return
        val fingerprint = info.fingerprint ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.key_trust_dialog_title)
            .setMessage(getString(R.string.key_trust_dialog_message_fmt, targetUserName, KeyFingerprint.short(fingerprint)))
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.key_trust_check_short_code) { _, _ -> showShortCodeCheck(info, fingerprint) }
            .setPositiveButton(
                if (info.status == KeyTrustStatus.CHANGED) R.string.key_trust_accept_new else R.string.key_trust_confirm,
            ) { _, _ -> trustPeerKey(info, R.string.key_trust_saved) }
            .show()
    }

    /** The code the peer reads out from their security settings must match this key's. */
    private fun showShortCodeCheck(info: PeerKeyTrustInfo, fingerprint: String) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.key_trust_short_code_hint)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.key_trust_short_code_title)
            .setMessage(getString(R.string.key_trust_short_code_message_fmt, targetUserName))
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.key_trust_confirm) { _, _ ->
                if (input.text.toString().trim() == KeyFingerprint.shortCode(fingerprint)) {
                    trustPeerKey(info, R.string.key_trust_short_code_match)
                } else {
                    Toast.makeText(this, R.string.key_trust_short_code_mismatch, Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    private fun trustPeerKey(info: PeerKeyTrustInfo, doneText: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            // trustCurrent returns the updated info, which then replaces peerTrustInfo and the
            // header.
            val trusted = PeerKeyTrustStore.trustCurrent(this@ChatActivity, currentUserId, targetUserId, info.publicKeyPem)
            withContext(Dispatchers.Main) {
                applyPeerPublicKeyIfActive(trusted)
                if (!isFinishing) Toast.makeText(this@ChatActivity, doneText, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ——— sending attachments ———

    /** How an upload ended; each sending site (file, GIF, voice) answers with its own helpers. */
    private sealed interface UploadEnd {
        /**
         * Sent carries the server's reply; each sending site decides from it whether the echo is
         * confirmed.
         */
        class Sent(val resp: SendMessageResponse) : UploadEnd
        class TrustRequired(val info: PeerKeyTrustInfo) : UploadEnd
        object NoPeerKey : UploadEnd
        object EncryptFailed : UploadEnd
        /**
         * cancelled is the cancel flag at the moment of failure, so the shown handlers remove the
         * echo without an error toast when the user cancelled.
         */
        class Failed(val cancelled: Boolean) : UploadEnd
    }

    /** Files go E2E when the peer's key is known. */
    internal fun canUseE2FilePayload(): Boolean = peerTrustInfo?.publicKeyPem != null

    /** The echo of an attachment: its caption, or [fallback] ("📎 name") without one. */
    internal fun buildOptimisticAttachmentText(caption: String, fallback: String): String = caption.ifBlank { fallback }

    /** [totalBytes] -1: size not known yet (an E2E payload is measured once encrypted). */
    internal fun showUploadProgressStart(totalBytes: Long) {
        uploadProgressRow.visibility = View.VISIBLE
        // Example: 5,242,880 bytes shows a determinate bar and 0.0 of 5.0 MB; -1 or 0 shows an
        // indeterminate bar and no text.
        uploadProgress.isIndeterminate = totalBytes <= 0L
        uploadProgress.progress = 0
        tvUploadBytes.text = if (totalBytes > 0L) getString(R.string.upload_progress_mb_fmt, 0.0, totalBytes / MB) else ""
    }

    internal fun hideUploadProgress() {
        uploadProgressRow.visibility = View.GONE
    }

    private fun showUploadProgressBytes(sent: Long, total: Long) {
        uploadProgress.isIndeterminate = false
        // Example: with a bar max of 100, 2,621,440 of 5,242,880 bytes gives 50; the product is a
        // Long, and total is positive because only a known size gets progress.
        uploadProgress.progress = (sent * uploadProgress.max / total).toInt()
        tvUploadBytes.text = getString(R.string.upload_progress_mb_fmt, sent / MB, total / MB)
    }

    /** Display name and size of a picked document; the size is -1 when the provider does not tell. */
    private fun describeAttachment(uri: Uri): Pair<String, Long> {
        // A provider that throws or returns no row leaves row null; a null SIZE column becomes -1.
        val row = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) to (if (c.isNull(1)) -1L else c.getLong(1)) else null
            }
        }.getOrNull()
        // Name fallbacks in order: the provider's display name, the last part of the URI path,
        // then "file".
        val name = row?.first ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        // Only file URIs can be measured directly; other schemes without a SIZE stay at -1, which
        // later means no determinate progress.
        val size = row?.second ?: if (uri.scheme == "file") File(uri.path.orEmpty()).length() else -1L
        return name to size
    }

    /**
     * One attachment to the peer, on IO. The key is resolved as the text send does, and the same trust
     * rule applies; with the peer's key the stream is encrypted to a temp `e2_*` file (AttachmentCipher)
     * and its real name and caption travel in the encrypted text (AttachmentE2Meta), otherwise the
     * stream itself goes with the caption as text. [onEncrypted] restarts the progress with the
     * encrypted size.
     */
    private suspend fun uploadAttachment(
        uri: Uri,
        name: String,
        caption: String,
        mime: String?,
        size: Long,
        onEncrypted: suspend (File) -> Unit,
    ): UploadEnd {
        // Resolved by the same rule as the text send.
        val info = peerTrustInfo?.takeIf { it.status != KeyTrustStatus.NO_KEY }
            ?: PeerKeyTrustResolver.fetch(this, currentUserId, targetUserId).also {
                withContext(Dispatchers.Main) { applyPeerPublicKeyIfActive(it) }
            }
        // Only UNVERIFIED and CHANGED stop the upload here; with NO_KEY the check below decides by
        // whether a public key is present.
        if (info.status == KeyTrustStatus.UNVERIFIED || info.status == KeyTrustStatus.CHANGED) {
            return UploadEnd.TrustRequired(info)
        }
        // The temp file is named before the try, so the finally deletes it on every path,
        // including the plain upload where it was never written.
        val encrypted = File(cacheDir, "e2_${System.currentTimeMillis()}.bin")
        return try {
            // Without a peer public key the picked stream is posted as it is, with the plain
            // caption as text.
            if (!canUseE2FilePayload()) return UploadEnd.Sent(postAttachment(caption, name, uri, mime, size))
            // The key may have gone since (a refresh that found none).
            val peerPem = peerTrustInfo?.publicKeyPem ?: return UploadEnd.NoPeerKey
            SoftwareE2eRsaKeys.ensureKeyPair(this)
            val ownPub = ChatMessageCipher.pemToPublicKey(SoftwareE2eRsaKeys.publicKeyPem(this)!!)
            // A null stream from the resolver makes ok false, which is reported as EncryptFailed,
            // like a failed encryption.
            val ok = contentResolver.openInputStream(uri)?.use {
                AttachmentCipher.encryptStreamToFile(it, encrypted, peerPem, ownPub)
            } == true
            if (!ok) return UploadEnd.EncryptFailed
            // Caption and real name travel encrypted as the message text, while the file part
            // carries only the temp e2_ name.
            val text = ChatMessageCipher.encryptUtf8(AttachmentE2Meta.jsonForUpload(caption, name), peerPem, ownPub)
            // Called before posting, so progress restarts with the encrypted length, which differs
            // from the picked size.
            onEncrypted(encrypted)
            val body = Uri.fromFile(encrypted)
            UploadEnd.Sent(postAttachment(text, encrypted.name, body, "application/octet-stream", encrypted.length()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends as cancelled; the finally still
            // deletes the temp file.
            throw e
        } catch (_: Exception) {
            UploadEnd.Failed(cancelled = uploadUserPressedCancel.get())
        } finally {
            encrypted.delete()
        }
    }

    /** Multipart `POST /api/messages`, streamed (and stopped by cancel) through StreamPartRequestBody. */
    private suspend fun postAttachment(text: String, fileName: String, uri: Uri, mime: String?, total: Long): SendMessageResponse {
        // The cancel flag's getter lets the streamed body stop mid-write.
        val stream: RequestBody = StreamPartRequestBody(contentResolver, uri, mime?.toMediaTypeOrNull(), uploadUserPressedCancel::get)
        // Progress is wrapped only for a known positive size; runOnUiThread moves each throttled
        // update to the main thread.
        val body = if (total <= 0L) stream else ProgressRequestBody(stream, total, UploadProgressThrottle { sent, all ->
            runOnUiThread { if (!isFinishing) showUploadProgressBytes(sent, all) }
        })
        // The two ids and the text go as plain-text parts beside the file part named "file".
        val plain = "text/plain".toMediaType()
        return ApiClient.api.sendMessageMultipart(
            currentUserId.toString().toRequestBody(plain),
            targetUserId.toString().toRequestBody(plain),
            text.toRequestBody(plain),
            MultipartBody.Part.createFormData("file", fileName, body),
        )
    }

    private fun showTrustRequiredIfActive(info: PeerKeyTrustInfo) {
        if (!isFinishing) showTrustRequiredDialog(info)
    }

    /** A photo or file picked through btnAttach; the typed text is its caption. */
    private fun sendAttachment(uri: Uri) {
        // Caption and name are read on the main thread before the upload starts.
        val caption = etMessage.text.toString().trim()
        val (name, size) = describeAttachment(uri)
        val optimisticId = addLocalEcho(buildOptimisticAttachmentText(caption, "📎 $name"))
        // Reset before each upload, so a cancel pressed during an earlier upload does not stop
        // this one.
        uploadUserPressedCancel.set(false)
        showPreparedProgressStart(size)
        lifecycleScope.launch(Dispatchers.IO) {
            // getType may return null; postAttachment then sends the file part without a media
            // type.
            val end = uploadAttachment(uri, name, caption, contentResolver.getType(uri), size) { enc ->
                withContext(Dispatchers.Main) { showUploadSizeProgress(enc) }
            }
            withContext(Dispatchers.Main) {
                // The when covers every UploadEnd case, so a new outcome must be handled here and
                // at the GIF and voice sites.
                when (end) {
                    is UploadEnd.Sent -> finishPreparedUpload(end.resp, optimisticId, caption, name)
                    is UploadEnd.TrustRequired -> {
                        removePreparedEcho(optimisticId)
                        showTrustRequiredIfActive(end.info)
                    }
                    UploadEnd.NoPeerKey -> {
                        removePreparedEchoMessageCleanup(optimisticId)
                        showAttachmentPeerNoKeyToast()
                    }
                    UploadEnd.EncryptFailed -> {
                        removeUploadAttachmentEcho(optimisticId)
                        showAttachmentEncryptFailed(this@ChatActivity)
                    }
                    is UploadEnd.Failed -> if (end.cancelled) removeResponseEcho(optimisticId) else {
                        removeResponseEchoCleanup(optimisticId)
                        showPreparedLoadError()
                    }
                }
                hidePreparedProgressAndToastCancel()
            }
        }
    }

    /** A GIF the extras picker downloaded into the cache (called on Main); the file goes once sent. */
    internal fun uploadGifFromPicker(file: File) {
        val caption = etMessage.text.toString().trim()
        val optimisticId = addLocalEcho(buildOptimisticAttachmentText(caption, "📎 ${file.name}"))
        uploadUserPressedCancel.set(false)
        // The GIF's size is its file length, so progress is determinate from the start.
        ShowUploadProgressStart(this, file.length())(lifecycleScope)
        lifecycleScope.launch(Dispatchers.IO) {
            val end = uploadAttachment(Uri.fromFile(file), file.name, caption, "image/gif", file.length()) { enc ->
                withContext(Dispatchers.Main) { updateUploadProgress(this@ChatActivity, enc) }
            }
            // The picker's cache file is deleted on every outcome, before the result is shown.
            file.delete()
            withContext(Dispatchers.Main) {
                val activity = this@ChatActivity
                when (end) {
                    is UploadEnd.Sent -> ConfirmOrRemoveUploadEcho(end.resp, activity, optimisticId, caption, file.name)(this)
                    is UploadEnd.TrustRequired -> {
                        RemoveEchoForPeerKey(activity, optimisticId)(this)
                        showTrustRequiredIfActive(end.info)
                    }
                    UploadEnd.NoPeerKey -> {
                        removeLocalEchoAfterUpload(activity, optimisticId)
                        NoEncryptionKeyToast(activity)(this)
                    }
                    UploadEnd.EncryptFailed -> {
                        RemoveEchoForEncryptFailure(activity, optimisticId)(this)
                        EncryptFailedToast(activity)(this)
                    }
                    is UploadEnd.Failed -> if (end.cancelled) {
                        RemoveEchoAfterUpload(activity, optimisticId)(this)
                    } else {
                        RemoveEchoAfterUploadError(activity, optimisticId)(this)
                        UploadErrorToast(activity)(this)
                    }
                }
                HideUploadProgress(activity)(this)
            }
        }
    }

    // ——— voice messages ———

    /** Held: records; released: sends (a press shorter than [VOICE_MIN_MS] shows the hint); cancelled: drops. */
    private fun onVoiceTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startVoiceRecording()
            MotionEvent.ACTION_UP -> stopVoiceRecording(send = true)
            MotionEvent.ACTION_CANCEL -> stopVoiceRecording(send = false)
        }
        return true
    }

    /** AAC in MPEG-4 into `cacheDir/voice_record/`; the panel shows the time and the level. */
    private fun startVoiceRecording() {
        // A second down event while recording is ignored.
        if (voiceRecorder != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Nothing records this time; after granting, the user presses the button again.
            askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        val file = File(File(cacheDir, "voice_record").apply { mkdirs() }, "voice_${System.currentTimeMillis()}.m4a")
        // The constructor that takes a Context exists from Android 12 (API 31); older versions use
        // the deprecated one without arguments.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        // MediaRecorder needs this order of source, format, encoder, file, prepare and start; a
        // failure at any step releases the recorder and removes the partial file.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (_: Exception) {
            recorder.release()
            file.delete()
            Toast.makeText(this, R.string.voice_record_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // State is stored only after start succeeded, so stopVoiceRecording never gets a recorder
        // that failed to start.
        voiceRecorder = recorder
        voiceFile = file
        voiceStartedAt = SystemClock.elapsedRealtime()
        resetWaveAfterVisualizerSetup(voiceRecordEqualizer)
        tvVoiceRecordTime.text = formatVoiceDuration(0L)
        voiceRecordingPanel.visibility = View.VISIBLE
        voiceTicker = lifecycleScope.launch {
            while (isActive) {
                delay(VOICE_TICK_MS)
                tvVoiceRecordTime.text = formatVoiceDuration(SystemClock.elapsedRealtime() - voiceStartedAt)
                // maxAmplitude is the peak since the previous call on a 0 to 32767 scale, so every
                // 100 ms the equalizer gets a level between 0 and 1.
                voiceRecordEqualizer.addLevel(recorder.maxAmplitude / 32767f)
            }
        }
    }

    private fun stopVoiceRecording(send: Boolean) {
        val recorder = voiceRecorder ?: return
        val file = voiceFile ?: return
        // Both fields are cleared before stopping, so a second stop, such as an up event followed
        // by onPause, returns at the first line.
        voiceRecorder = null
        voiceFile = null
        voiceTicker?.cancel()
        // Measured from the same start time the ticker uses.
        val heldMs = SystemClock.elapsedRealtime() - voiceStartedAt
        // stop() throws when nothing was recorded.
        val recorded = runCatching { recorder.stop() }.isSuccess
        recorder.release()
        resetWaveAfterVisualizerUpdate(voiceRecordEqualizer)
        voiceRecordingPanel.visibility = View.GONE
        // Example: a 500 ms press with send true is under VOICE_MIN_MS, so the file is deleted and
        // the hold hint shown; a 2 s press with a non-empty file is sent.
        when {
            !send -> file.delete()
            heldMs < VOICE_MIN_MS -> {
                file.delete()
                Toast.makeText(this, R.string.voice_record_hold_hint, Toast.LENGTH_SHORT).show()
            }
            !recorded || file.length() <= 0L -> {
                file.delete()
                Toast.makeText(this, R.string.voice_record_failed, Toast.LENGTH_SHORT).show()
            }
            else -> sendVoiceMessage(file)
        }
    }

    /** The recording as an attachment (no caption); the file goes once sent. */
    private fun sendVoiceMessage(file: File) {
        val optimisticId = addLocalEcho(VOICE_ECHO_TEXT)
        uploadUserPressedCancel.set(false)
        lifecycleScope.launch(Dispatchers.IO) {
            val activity = this@ChatActivity
            // Progress starts with the raw file length and restarts with the encrypted length once
            // the E2E file exists.
            withContext(Dispatchers.Main) { showVoiceUploadProgress(activity, file.length()) }
            // An empty caption and the audio/mp4 type; the file name travels in the same E2E
            // metadata as any attachment.
            val end = uploadAttachment(Uri.fromFile(file), file.name, "", "audio/mp4", file.length()) { enc ->
                withContext(Dispatchers.Main) { startUploadProgressForFile(activity, enc) }
            }
            // Deleted on every outcome once the upload returns.
            file.delete()
            withContext(Dispatchers.Main) {
                when (end) {
                    is UploadEnd.Sent -> confirmVoiceMessageResult(activity, end.resp, optimisticId)
                    is UploadEnd.TrustRequired -> {
                        removeVoiceEchoMessage(activity, optimisticId)
                        showTrustRequiredIfActive(end.info)
                    }
                    UploadEnd.NoPeerKey -> {
                        removeLocalEchoAfterUploadCheck(activity, optimisticId)
                        showPeerNoEncryptionKeyVoiceToast(activity)
                    }
                    UploadEnd.EncryptFailed -> {
                        removeUploadEchoMessage(activity, optimisticId)
                        showVoiceSendErrorToast(activity)
                    }
                    is UploadEnd.Failed -> if (end.cancelled) {
                        removeLocalEchoAfterVoiceResponse(activity, optimisticId)
                    } else {
                        removeVoiceEchoOnFailure(activity, optimisticId)
                        showVoiceSendErrorToast(activity)
                    }
                }
                hideVoiceUploadProgress(activity)
            }
        }
    }

    // ——— voice rows ———

    /** 83 000 ms → "1:23". */
    internal fun formatVoiceDuration(ms: Long): CharSequence {
        // Negative durations become 0:00, and minutes do not roll into hours, so 3,723,000 ms
        // gives 62:03.
        val totalSec = (ms / 1000L).coerceAtLeast(0L)
        return "%d:%02d".format(totalSec / 60, totalSec % 60)
    }

    // ——— session ———

    /**
     * The session is cleared on the application scope so it outlives this activity; then the
     * screen leaves for login as the contacts screen does ([leaveSessionForLogin]).
     */
    internal fun forceRelogin(message: String) {
        // The clear is launched but not awaited; leaveSessionForLogin runs at once on the calling
        // thread.
        SimpleMessengerApp.instance.applicationScope.launch {
            ChatActivityForceRelogin().run()
        }
        leaveSessionForLogin(message)
    }

    private companion object {
        /**
         * The delay starts after each fetch ends, so the real spacing is the fetch time plus 3 s.
         */
        const val POLL_INTERVAL_MS = 3000L
        /**
         * 2,000,000,000 leaves about 147 million echo ids below Int.MAX_VALUE within one activity.
         */
        const val OPTIMISTIC_ID_BASE = 2_000_000_000
        /**
         * A Double, so byte counts divide into fractional megabytes for the progress text.
         */
        const val MB = 1024.0 * 1024.0
        /**
         * Presses shorter than 700 ms are discarded with the hold hint instead of being sent.
         */
        const val VOICE_MIN_MS = 700L
        const val VOICE_TICK_MS = 100L
        const val VOICE_ECHO_TEXT = "🎤 Голосовое сообщение"
    }
}

/** [body] as it is written, reporting the bytes sent of [total] through [throttle]. */
private class ProgressRequestBody(
    private val body: RequestBody,
    private val total: Long,
    private val throttle: UploadProgressThrottle,
) : RequestBody() {
    /**
     * Delegated so the part keeps the wrapped stream's media type.
     */
    override fun contentType() = body.contentType()

    override fun writeTo(sink: BufferedSink) {
        // sent counts the bytes that have passed the forwarding sink; each write reports the
        // running total, for example 8192, 16384, 24576 for three 8192-byte writes.
        var sent = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                throttle.emit(sent, total)
            }
        }.buffer()
        body.writeTo(counting)
        // Without this flush the last buffered bytes would be neither counted nor written to the
        // real sink.
        counting.flush()
    }
}
