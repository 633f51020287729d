package com.example.simplemessenger.crypto

import android.util.Base64
import java.security.MessageDigest

/**
 * Отпечаток открытого ключа: SHA-256 над DER-байтами X.509 SubjectPublicKeyInfo (тело PEM),
 * шестнадцатеричный, заглавными буквами, без разделителей (64 символа). Сервер считает так же.
 */
object KeyFingerprint {

    /** null, если PEM пустой или его тело не Base64. */
    fun fromPem(pem: String): String? {
        val body = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        if (body.isEmpty()) return null
        val der = try {
            Base64.decode(body, Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            return null
        }
        if (der.isEmpty()) return null
        return MessageDigest.getInstance("SHA-256").digest(der)
            .joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    }

    /** Первые 16 знаков группами по 4: "AB12 CD34 EF56 7890"; пусто без отпечатка. */
    fun short(fingerprint: String?): String {
        val fp = normalize(fingerprint)
        return fp.take(16).chunked(4).joinToString(" ")
    }

    /**
     * Шестизначный код для сверки голосом: первые 32 бита отпечатка по модулю 1 000 000, с ведущими
     * нулями, например "042917". Пусто без отпечатка.
     */
    fun shortCode(fingerprint: String): String {
        val fp = normalize(fingerprint)
        if (fp.length < 8) return ""
        val value = fp.take(8).toLongOrNull(16) ?: return ""
        return (value % 1_000_000L).toString().padStart(6, '0')
    }

    private fun normalize(fingerprint: String?): String =
        fingerprint.orEmpty().replace(":", "").trim().uppercase()
}
