package com.example.simplemessenger.ui

/**
 * Gate `drafts_enabled` для носителя черновика в ChatActivity.
 */
internal class ChatActivityDraftsEnabled(private val activity: ChatActivity) {
    /**
     * Suspends until the drafts_enabled feature lookup returns.
     */
    public suspend fun run(): Boolean =
        activity.appContainer.isFeatureEnabledUseCase("drafts_enabled")
}
