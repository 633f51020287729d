/*
 * Shows the caller's ringing screen for an outgoing call and hands off to CallActivity once the
 * peer picks up. onCreate reads the call ids from the intent, seeds the call orchestrator, then
 * collects the session status while started. An accepted, connecting or connected status opens
 * CallActivity, and ended or declined closes the screen with a toast. A ringback loop, a
 * one-second timer that gives up at 60 seconds, and orchestrator status polling run alongside in
 * lifecycleScope. endCallAndClose stops all three and sends the end through the application scope
 * so it outlives the activity.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.KeyTrustStatus
import com.example.simplemessenger.data.PeerKeyTrustResolver
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.domain.CallSessionSeed
import com.example.simplemessenger.security.AppLockManager

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OutgoingCallActivity : AppCompatActivity() {
    /**
     * Looked up from the application singleton on first use; NONE means no locking around that
     * first evaluation.
     */
    private val appContainer: AppContainer by lazy(LazyThreadSafetyMode.NONE) {
        SimpleMessengerApp.instance.appContainer
    }
    private var timerJob: Job? = null

    private var pollingJob: Job? = null
    private var seconds = 0
    private var ringbackTone: ToneGenerator? = null
    private var ringbackJob: Job? = null

    /**
     * -1 is what the intent reads return when the extra is absent.
     */
    private var callId = -1
    private var calleeName = ""
    private var callerId = -1
    private var isVideoCall = false
    private var calleeId = -1
    /**
     * Both flags make repeated status emissions act at most once: one for the hand-off to
     * CallActivity, one for a terminal close.
     */
    private var launchedActiveCall = false
    private var handledTerminalState = false
    /**
     * Peer key fingerprint handed over by the starting screen; refreshPeerTrustUi compares it with
     * the key fetched now, and it is forwarded unchanged to CallActivity.
     */
    private var expectedPeerFingerprint: String? = null

    private lateinit var tvOutgoingTrust: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outgoing_call)
        // The orchestrator and trust resolver below may reach the server, so the client is set up
        // from saved prefs first.
        ApiClient.initFromPrefs(this)
        callId = intent.getIntExtra("call_id", -1)
        calleeName = intent.getStringExtra("callee_name") ?: "Собеседник"
        callerId = intent.getIntExtra("caller_id", -1)
        calleeId = intent.getIntExtra("callee_id", -1)
        expectedPeerFingerprint = intent.getStringExtra("expected_peer_fingerprint")
        isVideoCall = intent.getBooleanExtra("is_video", false)

        val tvCallee = findViewById<TextView>(R.id.tvCallee)
        val tvTimer = findViewById<TextView>(R.id.tvTimer)
        tvOutgoingTrust = findViewById(R.id.tvOutgoingTrust)
        val btnCancel = findViewById<Button>(R.id.btnCancel)
        tvCallee.text = calleeName
        refreshPeerTrustUi()

        // Инициализируем активный звонок из того же seed, который дальше уходит в CallActivity.
        lifecycleScope.launch(Dispatchers.IO) {
            // The seed reads the fields just filled from the intent, so this launch must come
            // after them.
            appContainer.callOrchestrator.seedOutgoing(buildCallSeed())
        }

        // Слушаем статус текущего call_id.
        lifecycleScope.launch {
            // Collection stops when the screen drops below STARTED and restarts on return, so the
            // same status can arrive again; the flags below absorb that.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                appContainer.observeCallSessionUseCase(callId).collect { call ->
                    if (call == null) return@collect
                    when (call.status) {
                        "accepted", "connecting", "connected" -> {
                            if (launchedActiveCall || isFinishing) return@collect
                            launchedActiveCall = true
                            stopRingback()
                            val i = Intent(this@OutgoingCallActivity, CallActivity::class.java).apply {
                                putExtra("call_id", callId)
                                putExtra("self_id", callerId)
                                putExtra("peer_id", calleeId)
                                putExtra("peer_name", calleeName)
                                putExtra("expected_peer_fingerprint", expectedPeerFingerprint)
                                putExtra("is_caller", true)
                                putExtra("is_video", isVideoCall)
                            }
                            startActivity(i)
                            // Finishing removes the ringing screen, so back from the call does not
                            // return to it.
                            finish()
                        }
                        "ended" -> {
                            if (handledTerminalState || isFinishing) return@collect
                            handledTerminalState = true
                            // Passes notifyServer = false, unlike the cancel and no-answer paths,
                            // because this end was reported to this side rather than requested by
                            // it.
                            endCallAndClose(
                                getString(R.string.outgoing_call_ended_remote),
                                reasonCode = "ended_remote",
                                notifyServer = false
                            )
                        }
                        "declined" -> {
                            if (handledTerminalState || isFinishing) return@collect
                            handledTerminalState = true
                            endCallAndClose(
                                getString(R.string.outgoing_call_declined),
                                reasonCode = "declined",
                                notifyServer = false
                            )
                        }
                    }
                }
            }
        }

        // Нажатие «Отменить» — дестрой-безопасный обрыв: шлём на сервер из appScope.
        btnCancel.setOnClickListener {
            // Uses the default notifyServer = true, since the caller is the one ending the call.
            endCallAndClose(getString(R.string.outgoing_call_cancelled), reasonCode = "cancelled")
        }

        // Ringback tone
        try {
            // Volume 70 is on ToneGenerator's 0–100 scale; if construction throws, the field stays
            // null and the loop's safe calls do nothing.
            ringbackTone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
        } catch (_: Exception) { ringbackTone = null }
        // startTone returns at once, so each cycle lasts 2600 ms: on API 26+ that is 900 ms of
        // tone and 1700 ms of silence, and on older versions 400 ms of tone.
        ringbackJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ringbackTone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 900)
                    } else {
                        ringbackTone?.startTone(ToneGenerator.TONE_SUP_DIAL, 400)
                    }
                } catch (_: Exception) {}
                // delay is where cancellation from stopRingback ends the loop.
                delay(2600)
            }
        }

        startTimer(tvTimer)
        startPolling()
    }

    override fun onResume() {
        super.onResume()
        AppLockManager.ensureUnlocked(this)
    }

    override fun onDestroy() {
        // Releases the tone generator before the lifecycle scope is torn down.
        stopRingback()
        super.onDestroy()
        pollingJob?.cancel()
        timerJob?.cancel()
    }

    /**
     * A startTone already running on IO may hit the released generator; the loop's catch absorbs
     * that.
     */
    private fun stopRingback() {
        ringbackJob?.cancel()
        ringbackJob = null
        try { ringbackTone?.release() } catch (_: Exception) {}
        ringbackTone = null
    }

    /**
     * Worked example: at seconds = 45 the label gets "00" and "45"; at 60 it gets "01" and "00",
     * and the call then closes as no answer.
     */
    private fun startTimer(tvTimer: TextView) {
        timerJob?.cancel()
        timerJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(1000)
                seconds++
                val min = (seconds / 60).toString().padStart(2, '0')
                val sec = (seconds % 60).toString().padStart(2, '0')
                withContext(Dispatchers.Main) {
                    if (!isFinishing) tvTimer.text = getString(R.string.timer_mm_ss, min, sec)
                }
                // endCallAndClose cancels this very job, so the loop stops after this tick.
                if (seconds >= 60) {
                    withContext(Dispatchers.Main) {
                        if (!isFinishing) {
                            endCallAndClose(
                                getString(R.string.outgoing_call_no_answer),
                                reasonCode = "no_answer"
                            )
                        }
                    }
                }
            }
        }
    }

    private fun startPolling() {
        pollingJob?.cancel()
        // Polling runs in lifecycleScope, so it dies with the activity; the returned Job lets
        // endCallAndClose stop it sooner.
        pollingJob = appContainer.callOrchestrator.watchOutgoingStatus(
            scope = lifecycleScope,
            seed = buildCallSeed(),
            intervalMs = 1000L
        )
    }

    /**
     * Обрыв с закрытием активити. Серверный endCall отправляется из appScope,
     * чтобы он не отменялся вместе с OutgoingCallActivity.
     */
    private fun endCallAndClose(reason: String, reasonCode: String, notifyServer: Boolean = true) {
        // Local ringing, timer and polling stop first, so nothing else fires while the activity
        // finishes.
        stopRingback()
        pollingJob?.cancel()
        timerJob?.cancel()
        // applicationScope is not tied to this activity, so endCall still completes after finish()
        // destroys it.
        SimpleMessengerApp.instance.applicationScope.launch {
            appContainer.callOrchestrator.endCall(
                seed = buildCallSeed(),
                reason = reasonCode,
                notifyServer = notifyServer
            )
        }
        // A close that arrives when the screen is already finishing shows no second toast; calling
        // finish() again has no effect.
        if (!isFinishing) Toast.makeText(this, reason, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Rebuilt from the current fields on each call; the local user is both caller and owner,
     * because this screen only places calls.
     */
    private fun buildCallSeed() = CallSessionSeed(
        callId = callId,
        callerUserId = callerId,
        calleeUserId = calleeId,
        ownerUserId = callerId,
        peerUserId = calleeId,
        isCaller = true,
        isVideo = isVideoCall,
        peerDisplayName = calleeName
    )


    /**
     * A snapshot/current mismatch wins over any trust status. Example: "ab:cd" and "ABCD" both
     * normalize to "ABCD", so there is no mismatch and the status decides. If either value is
     * null, the mismatch check is skipped.
     */
    private fun refreshPeerTrustUi() {
        lifecycleScope.launch(Dispatchers.IO) {
            val resolved = PeerKeyTrustResolver.fetch(this@OutgoingCallActivity, callerId, calleeId)
            val snapshot = normalizeFingerprint(expectedPeerFingerprint)
            val current = normalizeFingerprint(resolved.fingerprint)
            val text = when {
                snapshot != null && current != null && snapshot != current ->
                    getString(R.string.call_identity_snapshot_mismatch)
                resolved.status == KeyTrustStatus.NO_KEY ->
                    getString(R.string.key_trust_no_key)
                resolved.status == KeyTrustStatus.UNVERIFIED ->
                    getString(R.string.key_trust_unverified_fmt, KeyFingerprint.short(resolved.fingerprint))
                resolved.status == KeyTrustStatus.TRUSTED ->
                    getString(R.string.call_identity_verified) + " · " + KeyFingerprint.short(resolved.fingerprint)
                else -> getString(R.string.call_identity_changed) + " · " + KeyFingerprint.short(resolved.fingerprint)
            }
            // Views may only be touched on Main, and the label is left alone once the screen is
            // closing.
            withContext(Dispatchers.Main) {
                if (!isFinishing) {
                    tvOutgoingTrust.text = text
                }
            }
        }
    }

    /**
     * Example: " ab:12 " becomes "AB12". A value made only of colons or spaces becomes empty and
     * returns null, so it never counts as a mismatch.
     */
    private fun normalizeFingerprint(value: String?): String? =
        value?.replace(":", "")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
}
