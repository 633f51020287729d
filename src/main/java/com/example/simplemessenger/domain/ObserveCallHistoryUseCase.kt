/*
 * Exposes the owner's call history as a Flow of entry lists taken straight from the call history
 * repository.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

class ObserveCallHistoryUseCase(
    private val repository: CallHistoryRepository
) {
    operator fun invoke(ownerUserId: Int): Flow<List<CallHistoryEntry>> =
        repository.observeHistory(ownerUserId)
}
