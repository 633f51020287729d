/*
 * Suspend wrapper that has the call activity flush pending ICE candidates onto the connection
 * after an answer.
 */
package com.example.simplemessenger.ui

import org.webrtc.PeerConnection

internal class FlushPendingIceForAnswer(
    private val activity: CallActivity,
    private val connection: PeerConnection
) {
    suspend operator fun invoke() {
        activity.flushPendingIceOnPc(connection)
    }
}
