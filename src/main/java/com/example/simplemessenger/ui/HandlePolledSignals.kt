/*
 * Applies a batch of polled call signals to the call screen, advancing lastSignalId, skipping the
 * device's own signals and dispatching by type. Offers and answers become the remote description
 * at most once each, guarded by applied and in-progress flags; with no peer connection yet, the
 * SDP is parked in pendingOfferSdp or pendingAnswerSdp. Candidates wait in pendingIce until a
 * remote description exists, and both pending and local ICE are flushed after a remote description
 * is set. A sender fingerprint mismatch or an end signal stops the loop and finishes the activity.
 */
package com.example.simplemessenger.ui

import android.util.Log
import android.widget.Toast
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.CallSignalsResponse
import com.example.simplemessenger.data.CallStopRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.IceCandidate
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.math.max

internal suspend fun CallActivity.handlePolledSignals(resp: CallSignalsResponse) {
    for (s in resp.signals) {
        // Leaves the rest of the batch unprocessed, and lastSignalId is not advanced past those
        // signals.
        if (destroyed || endRequested) break

        // Advanced before the sender check, so the device's own echoed signals still move the
        // cursor; max keeps it from going backwards, e.g. ids 7 then 5 leave 7.
        lastSignalId = max(lastSignalId, s.id)

        if (s.sender_id == selfId) continue
        // Checked before dispatch, so no signal from a mismatching sender is applied.
        if (isPeerFingerprintMismatch(s.sender_key_fingerprint)) {
            requestCallEnd("security_identity_mismatch")
            // The status text and finish touch the activity, so they run on the main thread.
            withContext(Dispatchers.Main) {
                tvStatus.text = "Безопасность: ключ собеседника изменился. Вызов завершён."
                finish()
            }
            break
        }

        when (s.type) {
            "offer" -> {
                val sdp = (s.payload["sdp"] as? String)
                val pc = peerConnection
                if (pc == null) {
                    // Only the latest offer is parked; a later offer, or one without an sdp
                    // string, overwrites it.
                    pendingOfferSdp = sdp
                } else {
                    if (!sdp.isNullOrBlank() && !remoteOfferApplied && !remoteOfferSetInProgress) {
                        // Any existing remote description counts as applied, so
                        // setRemoteDescription is not called a second time.
                        if (pc.remoteDescription != null) {
                            // Remote description already present.
                            remoteOfferApplied = true
                        } else {
                            // Set before the asynchronous call so that repeated offers are ignored
                            // while this one is pending.
                            remoteOfferSetInProgress = true
                            val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
                            pc.setRemoteDescription(object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription?) {}
                                override fun onSetSuccess() {
                                    remoteOfferSetInProgress = false
                                    remoteOfferApplied = true
                                    // Queued remote candidates can only be added once a remote
                                    // description exists; the answer is launched on pcScope
                                    // because this callback cannot suspend.
                                    flushPendingIce()
                                    flushLocalIce()
                                    pcScope.launch { createAnswerOnPc(pc) }
                                }
                                override fun onCreateFailure(error: String?) {}
                                override fun onSetFailure(error: String?) {
                                    remoteOfferSetInProgress = false
                                    // This error means an offer is already in place, so it is
                                    // marked applied to stop retries; any other failure leaves it
                                    // unapplied, so a later offer signal can try again.
                                    if (error?.contains("Called in wrong state: have-remote-offer", true)
                                            == true
                                    ) {
                                        remoteOfferApplied = true
                                    }
                                }
                            }, offer)
                        }
                    }
                }
            }
            "answer" -> {
                val sdp = (s.payload["sdp"] as? String)
                val pc = peerConnection
                if (pc == null) {
                    pendingAnswerSdp = sdp
                } else {
                    if (!sdp.isNullOrBlank() && !remoteAnswerApplied && !remoteAnswerSetInProgress) {
                        if (pc.remoteDescription != null) {
                            // Remote description already present.
                            remoteAnswerApplied = true
                        } else {
                            // Same guard as for the offer: further answers are ignored while this
                            // set is pending.
                            remoteAnswerSetInProgress = true
                            val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
                            pc.setRemoteDescription(object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription?) {}
                                override fun onSetSuccess() {
                                    remoteAnswerSetInProgress = false
                                    remoteAnswerApplied = true
                                    flushPendingIce()
                                    flushLocalIce()
                                }
                                override fun onCreateFailure(error: String?) {}
                                override fun onSetFailure(error: String?) {
                                    remoteAnswerSetInProgress = false
                                    // A connection already back in the stable state is treated as
                                    // having the answer applied; other failures allow a retry.
                                    if (error?.contains("Called in wrong state: stable", true) == true) {
                                        remoteAnswerApplied = true
                                    }
                                }
                            }, answer)
                        }
                    }
                }
            }
            "candidate" -> {
                // A candidate signal without a candidate string is skipped.
                val cand = (s.payload["candidate"] as? String) ?: continue

                // sdpMLineIndex may arrive as any number type or as a string.
                val sdpMid = (s.payload["sdpMid"] as? String) ?: ""
                // For example 1.0 becomes 1, "2" becomes 2, and "x" or a missing value becomes 0.
                val sdpMLineIndex = when (val v = s.payload["sdpMLineIndex"]) {
                    is Number -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else -> 0
                }

                val ice = IceCandidate(sdpMid, sdpMLineIndex, cand)
                // Keep candidates until a remote description is set.
                val pc = peerConnection
                if (pc == null || pc.remoteDescription == null) {
                    pendingIce.add(ice)
                } else {
                    try {
                        pc.addIceCandidate(ice)
                    } catch (e: Exception) {
                        // A rejected candidate is re-queued so a later flush can try it again.
                        pendingIce.add(ice)
                    }
                }
            }
            "end" -> {
                val reason = (s.payload["reason"] as? String)
                // The stop is reported in the background and any failure is swallowed, so
                // finishing is never held up by the network.
                ioScope.launch {
                    runCatching { ApiClient.api.callStop(CallStopRequest(callId, selfId, "ended")) }
                }
                // The flags are set before finish so that the loop and other code see the call as
                // ended.
                safeUi {
                    remoteEnded = true
                    endRequested = true
                    Log.d("CALL", "remote end reason=${reason ?: "unknown"}")
                    Toast.makeText(this@handlePolledSignals, humanRemoteEndReason(reason), Toast.LENGTH_SHORT).show()
                    finish()
                }
                // Return rather than break, so no signal after an end is applied.
                return
            }
        }
    }
}
