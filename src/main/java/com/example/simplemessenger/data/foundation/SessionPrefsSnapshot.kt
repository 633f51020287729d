package com.example.simplemessenger.data.foundation

/**
 * Signed-in user's id, display name and access token, as read from preferences.
 */
data class SessionPrefsSnapshot(
    val userId: Int,
    val userName: String,
    val accessToken: String?,
)
