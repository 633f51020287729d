/*
 * Clears one owner's call history through a single CallHistoryRepository.clear call.
 */
package com.example.simplemessenger.domain

class ClearCallHistoryUseCase(
    private val repository: CallHistoryRepository
) {
    suspend operator fun invoke(ownerUserId: Int) {
        repository.clear(ownerUserId)
    }
}
