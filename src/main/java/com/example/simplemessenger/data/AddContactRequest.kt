/*
 * Request body with the peer id, which Gson serializes as peer_id.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class AddContactRequest(
    @SerializedName("peer_id") val peer_id: Int
)
