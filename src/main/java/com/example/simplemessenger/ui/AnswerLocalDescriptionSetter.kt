/*
 * Sets the local answer description on the peer connection and, only after WebRTC reports success,
 * posts it as an "answer" signal and shows the sent status. A failed set or a failed post clears
 * the activity's answerSent flag, and a failed post also shows a failure status.
 */
package com.example.simplemessenger.ui

import android.util.Log
import com.example.simplemessenger.R
import com.example.simplemessenger.data.CallSignalRequest
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class AnswerLocalDescriptionSetter(
    private val activity: CallActivity,
    private val pc: PeerConnection,
    private val desc: SessionDescription,
) {
    fun start() {
        pc.setLocalDescription(object : CallActivity.SdpObserverAdapter() {
            override fun onSetSuccess() {
                // Posting waits for onSetSuccess, so the peer is never sent an answer that did not
                // apply on this side.
                activity.ioScope.launch {
                    try {
                        activity.postCallSignal(CallSignalRequest(activity.callId, activity.selfId, "answer", activity.sdpJson(desc)))
                        activity.safeUi { activity.tvStatus.text = activity.getString(R.string.call_status_answer_sent) }
                    } catch (error: Exception) {
                        activity.logSignalFailure("answer", error)
                        activity.answerSent = false
                        activity.safeUi { activity.tvStatus.text = activity.getString(R.string.call_status_answer_send_failed) }
                    }
                }
            }

            override fun onSetFailure(error: String) {
                Log.e("CALL", "setLocalDescription(answer) failed: $error")
                // A failed set posts no signal and leaves the status text unchanged.
                activity.answerSent = false
            }
        }, desc)
    }
}
