/*
 * Wraps the single muted flag, the only field this request carries.
 */
package com.example.simplemessenger.data

data class GroupMuteRequest(
    val muted: Boolean
)
