/*
 * Suspend wrapper that marks the call as connecting in the orchestrator, using the activity's call
 * seed.
 */
package com.example.simplemessenger.ui

internal class MarkConnectingTask(
    private val activity: CallActivity
) {
    suspend operator fun invoke() {
        activity.appContainer.callOrchestrator.markConnecting(activity.buildCallSeed())
    }
}
