/*
 * Forwards the given ICE server list unchanged to the activity's startPeerConnection.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.IceServerDto

internal suspend fun CallActivity.startPeerConnectionWith(dtos: List<IceServerDto>) {
    startPeerConnection(dtos)
}
