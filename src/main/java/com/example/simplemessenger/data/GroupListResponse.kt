/*
 * Same shape as the invite reply, but its items are group previews.
 */
package com.example.simplemessenger.data

data class GroupListResponse(
    val success: Boolean,
    val items: List<GroupPreviewDto> = emptyList(),
    val error: String? = null
)
