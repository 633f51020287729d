/*
 * Server reply holding a success flag, invite items and an optional error.
 */
package com.example.simplemessenger.data

data class GroupInvitesResponse(
    val success: Boolean,
    val items: List<GroupInviteDto> = emptyList(),
    val error: String? = null
)
