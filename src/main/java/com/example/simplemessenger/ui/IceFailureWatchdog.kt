/*
 * Waits twelve seconds, then ends the call and finishes the activity on the main thread if ICE is
 * still disconnected or failed.
 */
package com.example.simplemessenger.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.webrtc.PeerConnection

class IceFailureWatchdog(private val activity: CallActivity) {

    suspend fun run() {
        // Give ICE a grace period to recover before ending the call.
        delay(12_000L)
        // Does nothing if the activity was destroyed or an end was already requested during the
        // wait.
        if (activity.destroyed || activity.endRequested) return

        val state = activity.lastIceState
        if (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED) {
            activity.requestCallEnd("ice_failed")
            withContext(Dispatchers.Main) {
                if (!activity.isFinishing) activity.finish()
            }
        }
    }
}
