/*
 * Holds one signed-in account's identity, optional access token and avatar revision.
 */
package com.example.simplemessenger.domain

data class AccountSession(
    val userId: Int,
    val login: String,
    val name: String,
    val accessToken: String?,
    val createdAt: String?,
    val avatarRevision: Int
)
