/*
 * Posts one local ICE candidate as a "candidate" signal for this call and sender, and logs any
 * failure instead of rethrowing it.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.CallSignalRequest
import org.webrtc.IceCandidate

internal class SendIceCandidate(
    private val activity: CallActivity,
    private val candidate: IceCandidate
) {
    suspend operator fun invoke() {
        try {
            activity.postCallSignal(
                CallSignalRequest(
                    activity.callId,
                    activity.selfId,
                    "candidate",
                    activity.iceJson(candidate)
                )
            )
        } catch (err: Exception) {
            // Any Exception from building or posting the signal stops here, so the calling
            // coroutine goes on.
            activity.logSignalFailure("candidate", err)
        }
    }
}
