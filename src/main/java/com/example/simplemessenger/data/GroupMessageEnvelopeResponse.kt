/*
 * Pairs a success flag with one optional group message and an optional error.
 */
package com.example.simplemessenger.data

data class GroupMessageEnvelopeResponse(
    val success: Boolean,
    val message: GroupMessageDto? = null,
    val error: String? = null
)
