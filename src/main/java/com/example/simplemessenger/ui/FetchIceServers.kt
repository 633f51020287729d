/*
 * Fetches ICE servers from the API, returning an empty list when the response reports failure or
 * when the request throws, which is logged.
 */
package com.example.simplemessenger.ui

import android.util.Log
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.IceServerDto

internal suspend fun fetchIceServers(): List<IceServerDto> {
    return try {
        val resp = ApiClient.api.callIceServers()
        if (resp.success) resp.ice_servers else emptyList()
    } catch (e: Exception) {
        Log.e("CALL", "fetch ICE servers failed", e)
        emptyList()
    }
}
