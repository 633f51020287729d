/*
 * Holds a single message text string, required, with no default.
 */
package com.example.simplemessenger.data

data class GroupSendMessageRequest(
    val text: String
)
