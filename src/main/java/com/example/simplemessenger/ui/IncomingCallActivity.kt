/*
 * Shows an incoming call, plays the default ringtone and lets the user accept or decline through
 * the app container's call orchestrator. On creation it seeds the call session in the background
 * and watches that session, so an end from the caller closes the screen. It also looks up the
 * caller's key trust in the background and stores the status and a fingerprint-mismatch flag in
 * volatile fields. The Accept handler reads those fields before it proceeds; a successful accept
 * opens CallActivity with the same call details. The ringtone is stopped on a successful accept,
 * on decline and in onDestroy.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.KeyTrustStatus
import com.example.simplemessenger.data.PeerKeyTrustResolver
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.domain.CallSessionSeed
import com.example.simplemessenger.security.AppLockPrefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IncomingCallActivity : AppCompatActivity() {
    private val appContainer: AppContainer by lazy(LazyThreadSafetyMode.NONE) { SimpleMessengerApp.instance.appContainer }
    private var incomingRingtone: Ringtone? = null
    private var expectedPeerFingerprint: String? = null
    /**
     * These two fields are written by the IO trust lookup and read by the Accept listener on the
     * main thread, hence volatile. Until the lookup finishes, the status stays NO_KEY, so Accept
     * is refused while trusted calls are required.
     */
    @Volatile private var lastTrustStatus: KeyTrustStatus = KeyTrustStatus.NO_KEY
    @Volatile private var lastSnapshotMismatch: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        val prefs = getSharedPreferences("jambo", MODE_PRIVATE)
        ApiClient.initFromPrefs(this)
        // A missing or non-numeric extra becomes -1, and that value is used in the seed and passed
        // on to CallActivity.
        val callId = intent.getStringExtra("call_id")?.toIntOrNull() ?: -1
        val callerName = intent.getStringExtra("caller_name") ?: "Неизвестный"
        val callerId = intent.getStringExtra("caller_id")?.toIntOrNull() ?: -1
        expectedPeerFingerprint = intent.getStringExtra("expected_peer_fingerprint")
        val isVideo = intent.getBooleanExtra("is_video", false)
        val myId = prefs.getInt("user_id", -1)

        lifecycleScope.launch(Dispatchers.IO) {
            // Registers the call with the orchestrator from the callee's side before the user
            // chooses, using the same seed shape that accept and decline build again later.
            appContainer.callOrchestrator.seedIncoming(buildCallSeed(callId = callId, callerId = callerId, calleeId = myId, isVideo = isVideo, callerName = callerName))
        }
        // A call the caller cancels (its realtime end reaches the session) stops ringing here.
        lifecycleScope.launch {
            appContainer.observeCallSessionUseCase(callId).collect { if (it?.status == "ended" && !isFinishing) finish() }
        }

        val tvIncomingTitle: TextView = findViewById(R.id.tvIncomingTitle)
        tvIncomingTitle.setText(if (isVideo) R.string.incoming_video_call else R.string.incoming_voice_call)
        findViewById<TextView>(R.id.tvCaller).text = callerName
        val tvTrust: TextView = findViewById(R.id.tvIncomingTrust)
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on IO. The returned status and fingerprint feed both the trust label and the
            // Accept checks.
            val info = PeerKeyTrustResolver.fetch(this@IncomingCallActivity, myId, callerId)
            lastTrustStatus = info.status
            // The fingerprint announced with the call must match the locally known key
            val snapshotExpected = normalizeFingerprint(expectedPeerFingerprint)
            val snapshotActual = normalizeFingerprint(info.fingerprint)
            // This is true only when both fingerprints are present and differ after normalizing.
            // If either one is absent, the flag stays false and the label falls back to the plain
            // trust status. For example, "ab:cd" and "ABCD " both become "ABCD", so they count as
            // a match.
            val snapshotMismatch = snapshotExpected != null && snapshotActual != null && snapshotExpected != snapshotActual
            lastSnapshotMismatch = snapshotMismatch
            val text = if (snapshotMismatch) {
                getString(R.string.call_identity_snapshot_mismatch)
            } else {
                when (info.status) {
                    KeyTrustStatus.NO_KEY -> getString(R.string.key_trust_no_key)
                    KeyTrustStatus.UNVERIFIED -> getString(R.string.key_trust_unverified_fmt, KeyFingerprint.short(info.fingerprint))
                    KeyTrustStatus.TRUSTED -> "${getString(R.string.call_identity_verified)} · ${KeyFingerprint.short(info.fingerprint)}"
                    KeyTrustStatus.CHANGED -> "${getString(R.string.call_identity_changed)} · ${KeyFingerprint.short(info.fingerprint)}"
                }
            }
            // The label may only be set on the main thread, and it is skipped if the screen is
            // already closing.
            withContext(Dispatchers.Main) {
                if (!isFinishing) tvTrust.text = text
            }
        }

        // If the ringtone lookup or playback throws, the error is swallowed and the screen works
        // silently.
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            incomingRingtone = RingtoneManager.getRingtone(applicationContext, uri)
            incomingRingtone?.play()
        } catch (ignored: Exception) {}

        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            // A fingerprint mismatch blocks Accept whatever the trusted-call setting is, and it is
            // checked before that setting.
            if (lastSnapshotMismatch) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.call_trust_required_title)
                    .setMessage(R.string.call_signal_identity_mismatch)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@setOnClickListener
            }
            // With the setting on, any status other than TRUSTED is refused, and CHANGED gets its
            // own message.
            if (AppLockPrefs.isTrustedCallRequired(this) && lastTrustStatus != KeyTrustStatus.TRUSTED) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.call_trust_required_title)
                    .setMessage(
                        if (lastTrustStatus == KeyTrustStatus.CHANGED) R.string.call_trust_changed_message
                        else R.string.call_trust_required_message
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@setOnClickListener
            }
            // The orchestrator call runs on IO. The ringtone and screen are only touched after it
            // returns without throwing.
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        val seed = buildCallSeed(callId = callId, callerId = callerId, calleeId = myId, isVideo = isVideo, callerName = callerName)
                        appContainer.callOrchestrator.acceptIncoming(seed)
                    }
                } catch (e: Exception) {
                    // The call was not accepted: the screen stays, so it can be accepted again or
                    // declined.
                    if (!isFinishing) {
                        Toast.makeText(this@IncomingCallActivity, R.string.call_status_answer_send_failed, Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                // The ringtone stops only once the accept has gone through, so after a failure it
                // keeps ringing and either button can still be used.
                if (!isFinishing) {
                    stopIncomingRingtone()
                    startActivity(Intent(this@IncomingCallActivity, CallActivity::class.java).apply {
                        putExtra("call_id", callId)
                        putExtra("self_id", myId)
                        putExtra("peer_id", callerId)
                        putExtra("peer_name", callerName)
                        // The announced fingerprint is forwarded unnormalized, for CallActivity to
                        // check again.
                        putExtra("expected_peer_fingerprint", expectedPeerFingerprint)
                        putExtra("is_caller", false)
                        putExtra("is_video", isVideo)
                    })
                    finish()
                }
            }
        }

        // A decline failure is swallowed: the ringtone stops and the screen closes whether or not
        // the orchestrator call succeeded.
        findViewById<Button>(R.id.btnDecline).setOnClickListener {
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        val seed = buildCallSeed(callId = callId, callerId = callerId, calleeId = myId, isVideo = isVideo, callerName = callerName)
                        appContainer.callOrchestrator.declineIncoming(seed)
                    }
                } catch (ignored: Exception) {}
                stopIncomingRingtone()
                if (!isFinishing) finish()
            }
        }
    }

    override fun onDestroy() {
        // This covers every other way of leaving the screen, including the finish triggered by the
        // session observer.
        stopIncomingRingtone()
        super.onDestroy()
    }

    private fun stopIncomingRingtone() {
        // Nulling the field makes repeated calls from accept, decline and onDestroy harmless.
        try { incomingRingtone?.stop() } catch (ignored: Exception) {}
        incomingRingtone = null
    }

    /**
     * Everything is seen from the callee's side: the local user is the callee and owner, the
     * caller is the peer, and isCaller is false. A blank caller name is stored as null.
     */
    private fun buildCallSeed(callId: Int, callerId: Int, calleeId: Int, isVideo: Boolean, callerName: String): CallSessionSeed =
        CallSessionSeed(
            callId = callId,
            calleeUserId = calleeId,
            callerUserId = callerId,
            peerUserId = callerId,
            ownerUserId = calleeId,
            isCaller = false,
            isVideo = isVideo,
            peerDisplayName = callerName.ifBlank { null }
        )

    /**
     * Colons and surrounding spaces are removed and the result is uppercased. A null, empty or
     * colon-only value gives null, which keeps it out of the mismatch check.
     */
    private fun normalizeFingerprint(value: String?): String? =
        value?.replace(":", "")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
}
