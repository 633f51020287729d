/*
 * Suspends while collecting the activity's call session stream, applying each non-null session and
 * ignoring null emissions.
 */
package com.example.simplemessenger.ui

internal class CallSessionObserver(private val activity: CallActivity) {
    suspend fun start() {
        activity.appContainer.observeCallSessionUseCase(activity.callId).collect { session ->
            session?.let { activity.applyHydratedCallSession(it) }
        }
    }
}
