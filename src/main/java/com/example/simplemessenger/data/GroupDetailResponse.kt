/*
 * Server reply with one group's preview, its member list and optional error.
 */
package com.example.simplemessenger.data

data class GroupDetailResponse(
    val success: Boolean,
    val group: GroupPreviewDto? = null,
    val members: List<GroupMemberDto> = emptyList(),
    val error: String? = null,
)
