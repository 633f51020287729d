/*
 * Pulls one owner's call history from the server through the call history repository.
 */
package com.example.simplemessenger.domain

class SyncCallHistoryUseCase(
    private val repository: CallHistoryRepository
) {
    /**
     * The limit defaults to 100 and is passed on unchecked.
     */
    suspend operator fun invoke(ownerUserId: Int, limit: Int = 100) {
        repository.syncFromServer(ownerUserId, limit)
    }
}
