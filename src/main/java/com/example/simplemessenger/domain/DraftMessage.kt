/*
 * Holds unsent text keyed by the owner and peer user pair.
 */
package com.example.simplemessenger.domain

data class DraftMessage(
    val ownerUserId: Int,
    val peerUserId: Int,
    val text: String
)
