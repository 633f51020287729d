/*
 * Returns the calls repository's observable state for one call, looked up by its id.
 */
package com.example.simplemessenger.domain

class ObserveCallSessionUseCase(
    private val repository: CallsRepository
) {
    operator fun invoke(callId: Int) = repository.observeCall(callId)
}
