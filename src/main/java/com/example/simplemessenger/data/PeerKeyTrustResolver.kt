package com.example.simplemessenger.data

import android.content.Context

object PeerKeyTrustResolver {

    suspend fun fetch(context: Context, ownerId: Int, peerId: Int): PeerKeyTrustInfo {
        val server = try {
            val r = ApiClient.api.getPublicKey(peerId)
            // A failed call, unsuccessful response or blank key all count as no server key.
            r.public_key_pem?.trim()?.takeIf { r.success && it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
        return PeerKeyTrustStore.resolve(context, ownerId, peerId, server)
    }
}
