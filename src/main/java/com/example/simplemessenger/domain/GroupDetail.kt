/*
 * Pairs a group's preview with its list of members.
 */
package com.example.simplemessenger.domain

data class GroupDetail(
    val group: GroupPreview,
    val members: List<GroupMember>
)
