package com.example.simplemessenger.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.CallSignalRequest
import com.example.simplemessenger.data.IceServerDto
import com.example.simplemessenger.data.KeyTrustStatus
import com.example.simplemessenger.data.PeerKeyTrustInfo
import com.example.simplemessenger.data.PeerKeyTrustResolver
import com.example.simplemessenger.data.PeerKeyTrustStore
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.domain.CallSessionSeed
import com.example.simplemessenger.domain.CallSessionSnapshot
import com.google.gson.JsonObject
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Экран идущего звонка: WebRTC-соединение с собеседником, сигналинг опросом сервера
 * (/api/call/signal, /api/call/signals), микрофон, громкая связь, видео и завершение.
 */
class CallActivity : AppCompatActivity() {
    internal val appContainer: AppContainer by lazy { SimpleMessengerApp.instance.appContainer }

    internal var callId = -1
    internal var selfId = -1
    private var peerId = -1
    private var peerName = ""
    private var expectedPeerFingerprint: String? = null
    private var isCaller = false
    private var isVideo = false

    internal lateinit var tvStatus: TextView
    internal lateinit var tvCallPeerTrust: TextView
    internal lateinit var btnCallTrust: Button
    private lateinit var tvCallTitle: TextView
    private lateinit var btnMute: Button
    private lateinit var btnSpeaker: Button
    private lateinit var btnVideoMute: Button
    private lateinit var btnVideoSpeaker: Button
    private lateinit var localVideo: SurfaceViewRenderer
    private lateinit var remoteVideo: SurfaceViewRenderer
    private lateinit var audioManager: AudioManager

    /** Network work (posting signals, candidates). */
    internal val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Work on the peer connection, one piece at a time: signals polling, pending SDP and ICE. */
    private val pcDispatcher = Dispatchers.Default.limitedParallelism(1)
    internal val pcScope = CoroutineScope(SupervisorJob() + pcDispatcher)

    @Volatile internal var peerConnection: PeerConnection? = null
    @Volatile internal var destroyed = false
    @Volatile internal var endRequested = false
    @Volatile internal var remoteEnded = false
    @Volatile internal var lastIceState: PeerConnection.IceConnectionState? = null
    @Volatile internal var offerSent = false
    @Volatile internal var answerSent = false
    @Volatile internal var remoteOfferApplied = false
    @Volatile internal var remoteOfferSetInProgress = false
    @Volatile internal var remoteAnswerApplied = false
    @Volatile internal var remoteAnswerSetInProgress = false
    /** SDP that came while there was no peer connection yet. */
    @Volatile internal var pendingOfferSdp: String? = null
    @Volatile internal var pendingAnswerSdp: String? = null
    /** The peer's candidates, kept until a remote description is set. */
    internal val pendingIce: MutableList<IceCandidate> = Collections.synchronizedList(mutableListOf())
    /** Own candidates, sent once the peer's description is set. */
    private val pendingLocalIce: MutableList<IceCandidate> = Collections.synchronizedList(mutableListOf())
    @Volatile internal var lastSignalId = 0

    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var lastTrustInfo: PeerKeyTrustInfo? = null
    private var callStarted = false
    private var muted = false
    private var speakerOn = false
    private var watchdogJob: Job? = null

    private val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) startCall()
        else tvStatus.text = getString(if (isVideo) R.string.call_permissions_audio_camera else R.string.call_permissions_mic_only)
    }

    /** No-op versions of the four SdpObserver callbacks, for observers that need only some. */
    open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        ApiClient.initFromPrefs(this)
        callId = intent.getIntExtra("call_id", -1)
        selfId = intent.getIntExtra("self_id", -1)
        peerId = intent.getIntExtra("peer_id", -1)
        peerName = intent.getStringExtra("peer_name").orEmpty()
        expectedPeerFingerprint = intent.getStringExtra("expected_peer_fingerprint")
        isCaller = intent.getBooleanExtra("is_caller", false)
        isVideo = intent.getBooleanExtra("is_video", false)

        tvStatus = findViewById(R.id.tvCallStatus)
        tvCallPeerTrust = findViewById(R.id.tvCallPeerTrust)
        btnCallTrust = findViewById(R.id.btnCallTrust)
        tvCallTitle = findViewById(R.id.tvCallTitle)
        btnMute = findViewById(R.id.btnMute)
        btnSpeaker = findViewById(R.id.btnSpeaker)
        btnVideoMute = findViewById(R.id.btnVideoMute)
        btnVideoSpeaker = findViewById(R.id.btnVideoSpeaker)
        localVideo = findViewById(R.id.localVideo)
        remoteVideo = findViewById(R.id.remoteVideo)
        val cardVideoControls = findViewById<View>(R.id.cardVideoControls)
        tvCallTitle.text = peerName
        tvStatus.text = getString(R.string.call_ui_connecting)

        // A video call shows the pictures with its controls behind a button; an audio call, the plain controls.
        findViewById<View>(R.id.videoContainer).isVisible = isVideo
        findViewById<View>(R.id.layoutCallControls).isVisible = !isVideo
        findViewById<View>(R.id.fabVideoControls).apply {
            isVisible = isVideo
            setOnClickListener { cardVideoControls.isVisible = !cardVideoControls.isVisible }
        }
        btnMute.setOnClickListener { toggleMute() }
        btnVideoMute.setOnClickListener { toggleMute() }
        btnSpeaker.setOnClickListener { toggleSpeaker() }
        btnVideoSpeaker.setOnClickListener { toggleSpeaker() }
        findViewById<View>(R.id.btnHangup).setOnClickListener { hangUp() }
        findViewById<View>(R.id.btnVideoHangup).setOnClickListener { hangUp() }
        btnCallTrust.setOnClickListener { trustPeerKey() }

        audioManager = getSystemService(AudioManager::class.java)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        speakerOn = isVideo
        audioManager.isSpeakerphoneOn = speakerOn
        updateControls()

        lifecycleScope.launch { CallSessionObserver(this@CallActivity).start() }
        pcScope.launch { pollSignalsLoop() }
        refreshPeerTrust()
    }

    override fun onDestroy() {
        if (!endRequested) requestCallEnd("ended_ui")
        if (remoteEnded) {
            val task = EndCallTask(this, null)
            SimpleMessengerApp.instance.applicationScope.launch { task.run() }
        }
        destroyed = true
        ioScope.cancel()
        pcScope.cancel()
        peerConnection?.dispose()
        peerConnection = null
        try { videoCapturer?.stopCapture() } catch (_: InterruptedException) {}
        videoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        videoSource?.dispose()
        audioSource?.dispose()
        factory?.dispose()
        if (eglBase != null) {
            localVideo.release()
            remoteVideo.release()
            eglBase?.release()
        }
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }

    private suspend fun pollSignalsLoop() {
        while (!destroyed && !endRequested) {
            try {
                val resp = ApiClient.api.callSignals(callId, lastSignalId)
                if (resp.success) handlePolledSignals(resp)
            } catch (e: Exception) {
                Log.w("CALL", "signals poll failed: ${e.message}")
            }
            delay(SIGNALS_POLL_MS)
        }
    }

    /**
     * Looks up the peer's key; a key other than the one the call was set up with ends the call.
     * Otherwise the call starts once the key may be used for calls.
     */
    private fun refreshPeerTrust() {
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { PeerKeyTrustResolver.fetch(this@CallActivity, selfId, peerId) }
            lastTrustInfo = info
            val short = KeyFingerprint.short(info.fingerprint)
            val text = when (info.status) {
                KeyTrustStatus.NO_KEY -> getString(R.string.key_trust_no_key)
                KeyTrustStatus.UNVERIFIED -> getString(R.string.key_trust_unverified_fmt, short)
                KeyTrustStatus.TRUSTED -> getString(R.string.call_identity_verified) + " · " + short
                KeyTrustStatus.CHANGED -> getString(R.string.call_identity_changed) + " · " + short
            }
            val snapshotMismatch = isPeerFingerprintMismatch(info.fingerprint)
            PeerTrustUiUpdate(this@CallActivity, text, info, snapshotMismatch, autoStart = !callStarted).start()
            if (snapshotMismatch && !destroyed) {
                requestCallEnd("security_identity_mismatch")
                IdentityMismatchFinishTask(this@CallActivity).run()
            }
        }
    }

    private fun trustPeerKey() {
        val info = lastTrustInfo ?: return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { PeerKeyTrustStore.trustCurrent(this@CallActivity, selfId, peerId, info.publicKeyPem) }
            Toast.makeText(this@CallActivity, R.string.key_trust_saved, Toast.LENGTH_SHORT).show()
            refreshPeerTrust()
        }
    }

    internal fun requestCallPermissionsAndStart() {
        val needed = if (isVideo) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        else arrayOf(Manifest.permission.RECORD_AUDIO)
        val missing = needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startCall() else permissionsLauncher.launch(missing.toTypedArray())
    }

    private fun startCall() {
        if (callStarted || destroyed) return
        callStarted = true
        lifecycleScope.launch { startPeerConnectionWith(fetchIceServers()) }
    }

    internal suspend fun startPeerConnection(servers: List<IceServerDto>) {
        if (destroyed) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
        )
        val egl = EglBase.create().also { eglBase = it }
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
        val config = PeerConnection.RTCConfiguration(servers.filter { it.urls.isNotEmpty() }.map {
            PeerConnection.IceServer.builder(it.urls).setUsername(it.username.orEmpty()).setPassword(it.credential.orEmpty()).createIceServer()
        })
        val pc = f.createPeerConnection(config, peerObserver)
        if (pc == null) {
            tvStatus.text = getString(R.string.call_status_pc_failed)
            return
        }
        val audio = f.createAudioSource(MediaConstraints()).also { audioSource = it }
        localAudioTrack = f.createAudioTrack("audio0", audio).also {
            it.setEnabled(!muted)
            pc.addTrack(it, listOf("stream0"))
        }
        if (isVideo) startLocalVideo(f, egl, pc)
        pcScope.launch { MarkConnectingTask(this@CallActivity)() }

        // Set on the same thread as the signals polling, so SDP it parks meanwhile is not missed.
        withContext(pcDispatcher) {
            peerConnection = pc
            pendingOfferSdp?.let { sdp ->
                pendingOfferSdp = null
                remoteOfferSetInProgress = true
                pc.setRemoteDescription(RemoteOfferObserver(this@CallActivity, pc), SessionDescription(SessionDescription.Type.OFFER, sdp))
            }
            pendingAnswerSdp?.let { sdp ->
                pendingAnswerSdp = null
                remoteAnswerSetInProgress = true
                pc.setRemoteDescription(RemoteAnswerObserver(this@CallActivity, pc), SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
        }
        if (isCaller) createOffer(pc)
        else if (!remoteOfferSetInProgress && !remoteOfferApplied) tvStatus.text = getString(R.string.call_status_waiting_offer)
    }

    private fun startLocalVideo(f: PeerConnectionFactory, egl: EglBase, pc: PeerConnection) {
        localVideo.init(egl.eglBaseContext, null)
        localVideo.setMirror(true)
        remoteVideo.init(egl.eglBaseContext, null)
        try {
            val cameras = Camera2Enumerator(this)
            val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.first()
            val capturer = cameras.createCapturer(name, null).also { videoCapturer = it }
            val source = f.createVideoSource(false).also { videoSource = it }
            val helper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext).also { surfaceTextureHelper = it }
            capturer.initialize(helper, applicationContext, source.capturerObserver)
            capturer.startCapture(1280, 720, 30)
            val track = f.createVideoTrack("video0", source)
            track.addSink(localVideo)
            pc.addTrack(track, listOf("stream0"))
        } catch (e: Exception) {
            Log.e("CALL", "camera failed", e)
            Toast.makeText(this, R.string.call_camera_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun createOffer(pc: PeerConnection) {
        if (offerSent) return
        offerSent = true
        tvStatus.text = getString(R.string.call_status_creating_offer)
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                if (desc != null) OfferLocalDescriptionSetter(this@CallActivity, pc, desc).start()
            }

            override fun onCreateFailure(error: String?) {
                offerSent = false
                safeUi { tvStatus.text = getString(R.string.call_status_offer_create_failed) }
            }
        }, MediaConstraints())
    }

    internal suspend fun createAnswerOnPc(pc: PeerConnection) {
        if (answerSent) return
        answerSent = true
        safeUi { tvStatus.text = getString(R.string.call_status_creating_answer) }
        pc.createAnswer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                if (desc != null) AnswerLocalDescriptionSetter(this@CallActivity, pc, desc).start()
            }

            override fun onCreateFailure(error: String?) {
                answerSent = false
                safeUi { tvStatus.text = getString(R.string.call_status_answer_create_failed) }
            }
        }, MediaConstraints())
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}

        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate == null) return
            if (peerConnection?.remoteDescription == null) pendingLocalIce.add(candidate)
            else ioScope.launch { SendIceCandidate(this@CallActivity, candidate)() }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            lastIceState = state
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                    pcScope.launch { MarkConnectedOnIceChange(this@CallActivity)() }
                    safeUi {
                        watchdogJob?.cancel()
                        tvStatus.text = getString(if (isVideo) R.string.call_status_video_connected else R.string.call_status_audio_connected)
                    }
                }
                // ICE gets a restart and a grace period; the watchdog ends the call if it stays down.
                PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED -> safeUi {
                    tvStatus.text = getString(
                        if (state == PeerConnection.IceConnectionState.FAILED) R.string.call_status_ice_lost
                        else R.string.call_status_ice_reconnecting
                    )
                    IceRestartTask(this@CallActivity).run()
                    if (watchdogJob?.isActive != true) {
                        watchdogJob = lifecycleScope.launch { IceFailureWatchdog(this@CallActivity).run() }
                    }
                }
                else -> {}
            }
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTING -> pcScope.launch { MarkConnectingOnConnectionChange(this@CallActivity)() }
                PeerConnection.PeerConnectionState.CONNECTED -> pcScope.launch { MarkConnectedOnConnectionChange(this@CallActivity)() }
                else -> {}
            }
        }

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            val track = receiver?.track() as? VideoTrack ?: return
            safeUi { if (eglBase != null) track.addSink(remoteVideo) }
        }
    }

    /** Runs [block] on the main thread unless the screen is gone. */
    internal fun safeUi(block: () -> Unit) {
        if (destroyed) return
        runOnUiThread { if (!destroyed) block() }
    }

    /** Throws when the server does not take the signal. */
    internal suspend fun postCallSignal(req: CallSignalRequest) {
        val resp = ApiClient.api.callSignal(req)
        if (!resp.success) throw IllegalStateException(resp.error ?: "signal rejected")
    }

    internal fun logSignalFailure(kind: String, e: Exception) {
        Log.e("CALL", "signal $kind failed", e)
    }

    internal fun sdpJson(d: SessionDescription): JsonObject = JsonObject().apply { addProperty("sdp", d.description) }

    internal fun iceJson(c: IceCandidate): JsonObject = JsonObject().apply {
        addProperty("candidate", c.sdp)
        addProperty("sdpMid", c.sdpMid)
        addProperty("sdpMLineIndex", c.sdpMLineIndex)
    }

    internal suspend fun flushPendingIceOnPc(pc: PeerConnection) {
        val candidates = synchronized(pendingIce) { pendingIce.toList().also { pendingIce.clear() } }
        for (c in candidates) {
            try {
                pc.addIceCandidate(c)
            } catch (e: Exception) {
                Log.w("CALL", "addIceCandidate failed: ${e.message}")
            }
        }
    }

    internal fun flushPendingIce() {
        val pc = peerConnection ?: return
        pcScope.launch { flushPendingIceOnPc(pc) }
    }

    internal fun flushLocalIce() {
        val candidates = synchronized(pendingLocalIce) { pendingLocalIce.toList().also { pendingLocalIce.clear() } }
        for (c in candidates) ioScope.launch { SendIceCandidate(this@CallActivity, c)() }
    }

    internal fun buildCallSeed(): CallSessionSeed = CallSessionSeed(
        callId = callId,
        ownerUserId = selfId,
        peerUserId = peerId,
        callerUserId = if (isCaller) selfId else peerId,
        calleeUserId = if (isCaller) peerId else selfId,
        isCaller = isCaller,
        isVideo = isVideo,
        peerDisplayName = peerName.ifBlank { null }
    )

    /** The stored call: its peer name for the title, and an end that the peer made. */
    internal fun applyHydratedCallSession(s: CallSessionSnapshot) {
        if (destroyed) return
        if (peerName.isBlank()) s.peerDisplayName?.let { tvCallTitle.text = it }
        if (s.status == "ended" && !endRequested) {
            remoteEnded = true
            endRequested = true
            Toast.makeText(this, humanRemoteEndReason(s.endReason), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** Ends the call once, telling the server; the work outlives the screen. */
    internal fun requestCallEnd(reason: String) {
        if (endRequested) return
        endRequested = true
        val seed = buildCallSeed()
        SimpleMessengerApp.instance.applicationScope.launch {
            appContainer.callOrchestrator.endCall(seed, reason)
        }
    }

    /** Present on both sides and different, after ":" is dropped and the case ignored. */
    internal fun isPeerFingerprintMismatch(fp: String?): Boolean {
        val expected = normalizeFingerprint(expectedPeerFingerprint) ?: return false
        val actual = normalizeFingerprint(fp) ?: return false
        return expected != actual
    }

    internal fun humanRemoteEndReason(r: String?): CharSequence = when (r) {
        null, "", "ended", "ended_remote" -> getString(R.string.call_ended_remote)
        "hangup" -> getString(R.string.call_ended_hangup)
        "ended_ui" -> getString(R.string.call_ended_ended_ui)
        "busy" -> getString(R.string.call_ended_busy)
        "cancelled" -> getString(R.string.call_ended_cancelled)
        "declined" -> getString(R.string.call_ended_declined)
        "no_answer" -> getString(R.string.call_ended_no_answer)
        "timeout" -> getString(R.string.call_ended_timeout)
        "unavailable" -> getString(R.string.call_ended_unavailable)
        "kicked" -> getString(R.string.call_ended_kicked)
        "error" -> getString(R.string.call_ended_error)
        "ice_failed" -> getString(R.string.call_ended_ice_failed)
        "security_identity_mismatch" -> getString(R.string.call_ended_security_mismatch)
        else -> getString(R.string.call_ended_with_reason_code, r)
    }

    private fun toggleMute() {
        muted = !muted
        localAudioTrack?.setEnabled(!muted)
        updateControls()
    }

    private fun toggleSpeaker() {
        speakerOn = !speakerOn
        audioManager.isSpeakerphoneOn = speakerOn
        updateControls()
    }

    private fun updateControls() {
        val mute = getString(if (muted) R.string.call_mute_on else R.string.call_mute_off)
        val speaker = getString(if (speakerOn) R.string.call_speaker_on else R.string.call_speaker_off)
        btnMute.text = mute
        btnVideoMute.text = mute
        btnSpeaker.text = speaker
        btnVideoSpeaker.text = speaker
    }

    private fun hangUp() {
        requestCallEnd("hangup")
        finish()
    }

    private fun normalizeFingerprint(value: String?): String? =
        value?.replace(":", "")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }

    private companion object {
        const val SIGNALS_POLL_MS = 1000L
    }
}
