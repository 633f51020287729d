package com.example.simplemessenger.ui

import android.util.Log

import com.example.simplemessenger.R

import kotlinx.coroutines.launch

import org.webrtc.PeerConnection

class RemoteOfferObserver(
    private val activity: CallActivity,
    private val pc: PeerConnection
) : CallActivity.SdpObserverAdapter() {

    override fun onSetSuccess() {
        activity.remoteOfferApplied = true
        activity.remoteOfferSetInProgress = false
        // ICE candidates need a remote description set, so buffered ones are flushed now.
        activity.pcScope.launch { activity.flushPendingIceOnPc(pc) }
        // Launched separately from the flush, so neither is ordered before the other.
        activity.pcScope.launch { activity.createAnswerOnPc(pc) }
    }

    override fun onSetFailure(error: String) {
        Log.e("CALL", "setRemoteDescription(offer) failed: $error")
        // Cleared on failure too, while remoteOfferApplied stays false.
        activity.remoteOfferSetInProgress = false
        // SDP callbacks arrive off the main thread, so the status is updated through safeUi.
        activity.safeUi {
            activity.tvStatus.text = activity.getString(R.string.call_status_offer_accept_failed)
        }
    }
}
