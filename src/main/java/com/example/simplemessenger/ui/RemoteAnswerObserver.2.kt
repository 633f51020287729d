package com.example.simplemessenger.ui

import android.util.Log

import com.example.simplemessenger.R

import kotlinx.coroutines.launch

import org.webrtc.PeerConnection

class RemoteAnswerObserver(
    private val activity: CallActivity,
    private val pc: PeerConnection
) : CallActivity.SdpObserverAdapter() {

    override fun onSetSuccess() {
        activity.remoteAnswerApplied = true
        activity.remoteAnswerSetInProgress = false
        // ICE candidates need a remote description set, so buffered ones are flushed now.
        activity.pcScope.launch { activity.flushPendingIceOnPc(pc) }
        // SDP callbacks arrive off the main thread, so the status is updated through safeUi.
        activity.safeUi {
            activity.tvStatus.text = activity.getString(R.string.call_status_connecting)
        }
    }

    override fun onSetFailure(error: String) {
        Log.e("CALL", "setRemoteDescription(answer) failed: $error")
        // Cleared on failure too, while remoteAnswerApplied stays false.
        activity.remoteAnswerSetInProgress = false
        activity.safeUi {
            activity.tvStatus.text = activity.getString(R.string.call_status_answer_accept_failed)
        }
    }
}
