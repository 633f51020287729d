/*
 * Stores the session's user id, name and access token, plus a contacts-synced flag, in the "jambo"
 * preferences file. load returns a snapshot only when a positive id and a non-blank token are both
 * present. clear removes the session keys but leaves the sync flag.
 */
package com.example.simplemessenger.data.foundation

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class SessionPrefsStore(
    private val context: Context,
) {
    /**
     * Resolved on first use through the application context; the lazy is unsynchronized.
     */
    private val prefs: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) {
        context.applicationContext.getSharedPreferences("jambo", Context.MODE_PRIVATE)
    }

    fun load(): SessionPrefsSnapshot? {
        val userId = prefs.getInt("user_id", -1)
        val token = prefs.getString("access_token", null)
        // For example, after save(5, "x", null), load returns null because the token is null.
        if (userId <= 0 || token.isNullOrBlank()) return null
        return SessionPrefsSnapshot(
            userId = userId,
            userName = prefs.getString("user_name", "") ?: "",
            accessToken = token,
        )
    }

    fun save(userId: Int, userName: String, accessToken: String?) {
        prefs.edit {
            putInt("user_id", userId)
            putString("user_name", userName)
            // A null token removes the key, just as remove would.
            putString("access_token", accessToken)
        }
    }

    fun clear() {
        prefs.edit {
            remove("user_id")
            remove("user_name")
            remove("access_token")
        }
    }

    /**
     * Once set, only this flag's key is true; neither clear nor save resets it.
     */
    fun markServerContactsSynced() {
        prefs.edit {
            putBoolean("server_contacts_synced_v1", true)
        }
    }

    fun isServerContactsSynced(): Boolean =
        prefs.getBoolean("server_contacts_synced_v1", false)
}
