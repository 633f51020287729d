/*
 * Outgoing message; Gson writes from_id, to_id and text as JSON keys unchanged.
 */
package com.example.simplemessenger.data

data class SendMessageRequest(val from_id: Int, val to_id: Int, val text: String)
