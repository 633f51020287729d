/*
 * Saves the signed-in account's identity, display name and access token through the session
 * repository.
 */
package com.example.simplemessenger.domain

class SaveSessionUseCase(
    private val repository: SessionRepository
) {
    /**
     * These defaults match saveCurrentSession, so callers may leave out createdAt (null) and
     * avatarRevision (0).
     */
    suspend operator fun invoke(
        userId: Int,
        login: String,
        name: String,
        accessToken: String,
        createdAt: String? = null,
        avatarRevision: Int = 0
    ) = repository.saveCurrentSession(userId, login, name, accessToken, createdAt, avatarRevision)
}
