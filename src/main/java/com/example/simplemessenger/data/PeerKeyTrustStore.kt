/*
 * Keeps one trusted fingerprint per owner/peer pair in EncryptedSharedPreferences and compares it
 * with the fingerprint of a presented key. resolve derives the status, trustCurrent stores the
 * current fingerprint, and clear removes it so a present key later resolves as UNVERIFIED.
 */
package com.example.simplemessenger.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.example.simplemessenger.crypto.KeyFingerprint

/**
 * Encrypted storage of «trusted» peer public key fingerprints.
 */
object PeerKeyTrustStore {

    private const val PREFS = "peer_key_trust_v1"

    /**
     * Preferences are opened anew on every call rather than cached.
     */
    private fun prefs(context: Context): SharedPreferences {
        // The master key is created on first use and reused afterwards.
        val master = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            PREFS,
            master,
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Owner 3 and peer 7 give "trusted_fp_3_7", keeping trust separate per local account.
     */
    private fun prefKey(ownerId: Int, peerId: Int) = "trusted_fp_${ownerId}_$peerId"

    /**
     * Compares [publicKeyPem] (current server value) with stored trusted fingerprint.
     */
    fun resolve(
        context: Context,
        ownerId: Int,
        peerId: Int,
        publicKeyPem: String?,
    ): PeerKeyTrustInfo {
        val pem = publicKeyPem?.trim()?.takeIf { it.isNotEmpty() }
        val fp = pem?.let { KeyFingerprint.fromPem(it) }
        val stored = prefs(context).getString(prefKey(ownerId, peerId), null)
        // Order matters: a missing or blank key is NO_KEY even when a fingerprint is stored, and
        // only an exact string match is TRUSTED.
        val status = when {
            fp.isNullOrBlank() -> KeyTrustStatus.NO_KEY
            stored.isNullOrBlank() -> KeyTrustStatus.UNVERIFIED
            stored == fp -> KeyTrustStatus.TRUSTED
            else -> KeyTrustStatus.CHANGED
        }
        // publicKeyPem is returned as passed, not trimmed.
        return PeerKeyTrustInfo(
            publicKeyPem = publicKeyPem,
            fingerprint = fp,
            trustedFingerprint = stored,
            status = status,
        )
    }

    /** Trust the key given by [publicKeyPem] for [peerId]. */
    fun trustCurrent(
        context: Context,
        ownerId: Int,
        peerId: Int,
        publicKeyPem: String?,
    ): PeerKeyTrustInfo {
        val info = resolve(context, ownerId, peerId, publicKeyPem)
        // Without a fingerprint nothing is stored and the NO_KEY result is returned unchanged.
        val fp = info.fingerprint ?: return info
        // apply writes asynchronously; the returned info already reports TRUSTED.
        prefs(context).edit().putString(prefKey(ownerId, peerId), fp).apply()
        return info.copy(trustedFingerprint = fp, status = KeyTrustStatus.TRUSTED)
    }

    fun clear(context: Context, ownerId: Int, peerId: Int) {
        prefs(context).edit().remove(prefKey(ownerId, peerId)).apply()
    }
}
