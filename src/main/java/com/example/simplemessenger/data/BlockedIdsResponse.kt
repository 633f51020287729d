/*
 * Reply of getBlockedIds; the list defaults to empty when absent.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class BlockedIdsResponse(
    @SerializedName("blocked_ids") val blocked_ids: List<Int> = emptyList()
)
