/*
 * Declares storage for one current account session: an observable Flow of it, a one-shot read,
 * save, clear, and a bootstrap from prefs.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

interface SessionRepository {
    fun observeCurrentSession(): Flow<AccountSession?>
    suspend fun getCurrentSession(): AccountSession?
    suspend fun saveCurrentSession(userId: Int, login: String, name: String, accessToken: String, createdAt: String? = null, avatarRevision: Int = 0)
    suspend fun clearCurrentSession()
    suspend fun bootstrapFromPrefs()
}
