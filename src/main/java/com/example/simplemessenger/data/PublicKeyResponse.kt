package com.example.simplemessenger.data

/**
 * Ответ GET /api/user/public_key: открытый ключ пользователя (PEM) или null, если он не загружен.
 */
data class PublicKeyResponse(
    val success: Boolean,
    val public_key_pem: String? = null,
    val error: String? = null
)
