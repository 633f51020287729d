package com.example.simplemessenger.ui

class IceRestartTask(private val activity: CallActivity) {

    fun run() {
        // Does nothing when peerConnection is null.
        activity.peerConnection?.run {
            // A failed restart is ignored; the failure watchdog ends the call if ICE stays down.
            try {
                restartIce()
            } catch (_: Exception) {}
        }
    }
}
