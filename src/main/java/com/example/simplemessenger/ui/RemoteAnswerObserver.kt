/*
 * Handles the result of setting a remote answer: success marks it applied, flushes pending ICE and
 * shows connecting, while failure logs and shows an error.
 */
package com.example.simplemessenger.ui

import android.util.Log
import com.example.simplemessenger.R
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection

internal class RemoteAnswerObserver(
    private val activity: CallActivity,
    private val connection: PeerConnection
) : CallActivity.SdpObserverAdapter() {
    override fun onSetSuccess() {
        activity.remoteAnswerApplied = true
        activity.remoteAnswerSetInProgress = false
        // The flush runs in its own coroutine in pcScope, so the status text may change before it
        // finishes.
        activity.pcScope.launch { FlushPendingIceForAnswer(activity, connection).invoke() }
        activity.safeUi { activity.tvStatus.text = activity.getString(R.string.call_status_connecting) }
    }

    override fun onSetFailure(error: String) {
        Log.e("CALL", "setRemoteDescription(pending answer) failed: $error")
        // The applied flag is left untouched, so failure only ends the in-progress state.
        activity.remoteAnswerSetInProgress = false
        activity.safeUi { activity.tvStatus.text = activity.getString(R.string.call_status_answer_accept_failed) }
    }
}
