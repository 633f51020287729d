package com.example.simplemessenger.data

/**
 * Тело POST /api/user/public_key: собственный открытый ключ устройства (PEM).
 */
data class PublicKeyRequest(
    val public_key_pem: String
)
