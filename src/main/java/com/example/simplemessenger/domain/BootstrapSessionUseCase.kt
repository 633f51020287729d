/*
 * Asks the session repository to bootstrap the session from stored preferences.
 */
package com.example.simplemessenger.domain

class BootstrapSessionUseCase(
    private val repository: SessionRepository
) {
    suspend operator fun invoke() {
        repository.bootstrapFromPrefs()
    }
}
