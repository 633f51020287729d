/*
 * Suspend wrapper that reports the call as connecting to the orchestrator, using the activity's
 * call seed.
 */
package com.example.simplemessenger.ui

internal class MarkConnectingOnConnectionChange(
    private val activity: CallActivity
) {
    suspend operator fun invoke() {
        activity.appContainer.callOrchestrator.markConnecting(activity.buildCallSeed())
    }
}
