/*
 * Clears the current session by handing the call straight to the repository.
 */
package com.example.simplemessenger.domain

class ClearSessionUseCase(
    private val repository: SessionRepository
) {
    suspend operator fun invoke() {
        repository.clearCurrentSession()
    }
}
