/*
 * Hands a call session snapshot unchanged to the calls repository's upsertCall.
 */
package com.example.simplemessenger.domain

class UpsertCallSessionUseCase(
    private val repository: CallsRepository
) {
    suspend operator fun invoke(session: CallSessionSnapshot) {
        repository.upsertCall(session)
    }
}
