package com.example.simplemessenger.ui

/**
 * Draft stored per chat and per current user.
 */
internal suspend fun ChatActivity.loadDraft(): String? {
    // Keyed by current user then peer, like the message cache.
    return appContainer.loadDraftUseCase(currentUserId, targetUserId)
}
