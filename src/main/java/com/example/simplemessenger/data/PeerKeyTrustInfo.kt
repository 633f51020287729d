package com.example.simplemessenger.data

/** Снимок совпадения с сервером и сохранённым fingerprint. */
data class PeerKeyTrustInfo(
    val publicKeyPem: String?,
    val fingerprint: String?,
    val trustedFingerprint: String?,
    val status: KeyTrustStatus,
)
