/*
 * Server reply to creating or joining a group, with optional group and error.
 */
package com.example.simplemessenger.data

data class GroupCreateOrJoinResponse(
    val success: Boolean,
    val group: GroupPreviewDto? = null,
    val error: String? = null,
)
