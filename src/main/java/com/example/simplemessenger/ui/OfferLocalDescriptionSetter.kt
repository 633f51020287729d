/*
 * Applies the local offer description to the peer connection, then on success posts it as an
 * "offer" signal from the activity's IO scope and updates the status text. Both a rejected set and
 * a failed post reset offerSent, but only a failed post changes the status, to the send-failed
 * text.
 */
package com.example.simplemessenger.ui

import android.util.Log
import com.example.simplemessenger.R
import com.example.simplemessenger.data.CallSignalRequest
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class OfferLocalDescriptionSetter(
    private val activity: CallActivity,
    private val pc: PeerConnection,
    private val desc: SessionDescription,
) {
    fun start() {
        pc.setLocalDescription(object : CallActivity.SdpObserverAdapter() {
            override fun onSetSuccess() {
                // The signal is built from desc itself, so the posted SDP is exactly the one just
                // applied.
                activity.ioScope.launch {
                    try {
                        activity.postCallSignal(CallSignalRequest(activity.callId, activity.selfId, "offer", activity.sdpJson(desc)))
                        activity.safeUi { activity.tvStatus.text = activity.getString(R.string.call_status_offer_sent) }
                    } catch (error: Exception) {
                        activity.logSignalFailure("offer", error)
                        activity.offerSent = false
                        activity.safeUi { activity.tvStatus.text = activity.getString(R.string.call_status_offer_send_failed) }
                    }
                }
            }

            override fun onSetFailure(error: String) {
                Log.e("CALL", "setLocalDescription(offer) failed: $error")
                activity.offerSent = false
            }
        }, desc)
    }
}
