/*
 * Suspend wrapper that asks the call activity to create an answer on one peer connection.
 */
package com.example.simplemessenger.ui

import org.webrtc.PeerConnection

internal class CreateAnswerForOffer(
    private val activity: CallActivity,
    private val connection: PeerConnection
) {
    suspend operator fun invoke() {
        activity.createAnswerOnPc(connection)
    }
}
