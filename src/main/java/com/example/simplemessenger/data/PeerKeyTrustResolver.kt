/*
 * Fetches the peer's current public key from the server and hands it to PeerKeyTrustStore.resolve;
 * an unsuccessful response, blank key or exception becomes null, reported as NO_KEY.
 */
package com.example.simplemessenger.data

import android.content.Context

object PeerKeyTrustResolver {

    suspend fun fetch(context: Context, ownerId: Int, peerId: Int): PeerKeyTrustInfo {
        val server = try {
            val response = ApiClient.api.getPublicKey(peerId)
            response.public_key_pem?.trim()?.takeIf { response.success && it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
        return PeerKeyTrustStore.resolve(context, ownerId, peerId, server)
    }
}
