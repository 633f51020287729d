package com.example.simplemessenger.ui

import android.util.Log
import com.example.simplemessenger.R
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection

internal class RemoteOfferObserver(
    private val activity: CallActivity,
    private val connection: PeerConnection
) : CallActivity.SdpObserverAdapter() {
    override fun onSetSuccess() {
        activity.remoteOfferApplied = true
        activity.remoteOfferSetInProgress = false
        // ICE candidates need a remote description set, so buffered ones are flushed now.
        // The flush and the answer are separate launches, so neither waits for the other and their
        // order is not fixed.
        activity.pcScope.launch { FlushPendingIceForOffer(activity, connection).invoke() }
        activity.pcScope.launch { CreateAnswerForOffer(activity, connection).invoke() }
    }

    override fun onSetFailure(error: String) {
        Log.e("CALL", "setRemoteDescription(pending offer) failed: $error")
        // On failure only the in-progress flag is cleared, and no answer is created.
        activity.remoteOfferSetInProgress = false
        // SDP callbacks arrive off the main thread, so the status is updated through safeUi.
        activity.safeUi { activity.tvStatus.text = activity.getString(R.string.call_status_offer_accept_failed) }
    }
}
