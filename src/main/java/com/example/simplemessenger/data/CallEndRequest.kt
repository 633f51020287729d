/*
 * Holds a call id and an optional reason that defaults to null.
 */
package com.example.simplemessenger.data

data class CallEndRequest(
    val call_id: Int,
    val reason: String? = null,
)
