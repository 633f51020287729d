/*
 * Holds a reader id and a peer id as integers in one value.
 */
package com.example.simplemessenger.data

data class MarkReadRequest(
    val reader_id: Int,
    val peer_id: Int
)
