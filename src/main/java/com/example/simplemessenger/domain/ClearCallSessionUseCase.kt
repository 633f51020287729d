/*
 * Clears one call's session by passing its callId to CallsRepository.clearCall.
 */
package com.example.simplemessenger.domain

class ClearCallSessionUseCase(
    private val repository: CallsRepository
) {
    suspend operator fun invoke(callId: Int) {
        repository.clearCall(callId)
    }
}
