/*
 * Suspend wrapper that reports the call as connected to the orchestrator, using the activity's
 * call seed.
 */
package com.example.simplemessenger.ui

internal class MarkConnectedOnConnectionChange(
    private val activity: CallActivity
) {
    suspend operator fun invoke() {
        activity.appContainer.callOrchestrator.markConnected(activity.buildCallSeed())
    }
}
