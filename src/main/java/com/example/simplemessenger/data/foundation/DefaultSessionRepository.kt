package com.example.simplemessenger.data.foundation

import com.example.simplemessenger.data.local.db.AccountEntity
import com.example.simplemessenger.data.local.db.MessengerDatabase
import com.example.simplemessenger.domain.AccountSession
import com.example.simplemessenger.domain.SessionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultSessionRepository(
    private val accountDb: MessengerDatabase,
    private val sessionPrefsStore: SessionPrefsStore
    ) : SessionRepository {

    // Observes the current account and maps it to a session (null when there is none)
    override fun observeCurrentSession(): Flow<AccountSession?> {
        return accountDb.accountDao().observeCurrentAccount().map { account ->
            account?.toDomain()
        }
    }

    // Returns the session of the current account, or null when there is none
    override suspend fun getCurrentSession(): AccountSession? {
        return accountDb.accountDao().getCurrentAccount()?.toDomain()
    }

    // Restores the current account from the saved prefs, keeping login, creation date and avatar revision of the stored account
    override suspend fun bootstrapFromPrefs() {
        // Nothing saved means nothing to restore, so the database is left untouched.
        val saved = sessionPrefsStore.load() ?: return
        // The prefs hold only id, name and token, so login, creation date and avatar revision come
        // from this row; without one they become "", null and 0.
        val current = accountDb.accountDao().getCurrentAccount()
        accountDb.accountDao().replaceCurrent(
            AccountEntity(
                userId = saved.userId,
                login = current?.login ?: "",
                name = saved.userName,
                accessToken = saved.accessToken,
                createdAt = current?.createdAt,
                avatarRevision = current?.avatarRevision ?: 0,
                isCurrent = true
            )
        )
    }

    // Saves the session in the prefs and stores the account as the current one in the database
    override suspend fun saveCurrentSession(
        userId: Int,
        login: String,
        name: String,
        accessToken: String,
        createdAt: String?,
        avatarRevision: Int
    ) {
        // The prefs are written before the database, so if the database write fails, the prefs
        // already hold the new session.
        sessionPrefsStore.save(userId, name, accessToken)
        accountDb.accountDao().replaceCurrent(
            AccountEntity(
                userId = userId,
                login = login,
                name = name,
                accessToken = accessToken,
                createdAt = createdAt,
                avatarRevision = avatarRevision,
                isCurrent = true
            )
        )
    }

    // Clears the saved prefs and the current account marker in the database
    override suspend fun clearCurrentSession() {
        // Cleared first, so a later bootstrapFromPrefs finds nothing to restore even if the marker
        // update fails.
        sessionPrefsStore.clear()
        accountDb.accountDao().clearCurrentMarker()
    }
}
