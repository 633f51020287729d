package com.example.simplemessenger.data

import android.content.Context
import android.util.Log
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys

/**
 * Отправляет на сервер открытый ключ устройства (POST /api/user/public_key), чтобы собеседники
 * могли шифровать для нас.
 */
object PublicKeySync {
    private const val TAG = "PublicKeySync"

    /**
     * Creates the key pair first if needed. Every failure (keys, network, server refusal) is only
     * logged: callers launch it without catching. True when the server took the key.
     */
    suspend fun uploadMyPublicKey(context: Context): Boolean {
        try {
            SoftwareE2eRsaKeys.ensureKeyPair(context)
            val pem = SoftwareE2eRsaKeys.publicKeyPem(context) ?: return false
            val resp = ApiClient.api.setPublicKey(PublicKeyRequest(public_key_pem = pem))
            if (!resp.success) Log.w(TAG, "upload refused: ${resp.error}")
            return resp.success
        } catch (e: Exception) {
            Log.w(TAG, "upload failed: ${e.message}")
            return false
        }
    }
}
