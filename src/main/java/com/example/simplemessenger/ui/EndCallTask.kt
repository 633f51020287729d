/*
 * Hands the call end to the orchestrator, using "ended_remote" when no reason is given.
 */
package com.example.simplemessenger.ui

class EndCallTask(
    private val activity: CallActivity,
    private val reason: String?
) {

    suspend fun run() {
        activity.appContainer.callOrchestrator.endCall(activity.buildCallSeed(), reason ?: "ended_remote", false)
    }
}
