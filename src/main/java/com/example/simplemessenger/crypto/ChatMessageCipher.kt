/*
 * Encrypts chat text with a fresh AES-256-GCM key for each message and wraps that key with
 * RSA-OAEP twice, once for the recipient and once for the sender, then packs everything into a
 * Base64 string marked with a prefix. Decryption parses the same layout, tries each supplied
 * private key in turn, and unwraps the session key by trying both wrapped copies and both RSA
 * paddings before opening the GCM ciphertext. Parsing and crypto exceptions are caught and turned
 * into warning strings plus log entries. Text without the prefix is returned unchanged, so
 * unencrypted stored messages pass straight through.
 */
package com.example.simplemessenger.crypto

import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Формат: `E2:` + Base64(...).
 * версия (1) + длина (u16 BE) + ключ, обёрнутый для получателя + длина (u16 BE) + ключ,
 * обёрнутый для отправителя + nonce(12) + ciphertext+tag.
 * - Отправитель: AES-256-GCM; обёртка ключа сессии RSA-OAEP для [recipientPublicKeyPem]
 *   и для публичного ключа отправителя (своё зеркало).
 * - Версия 3 при расшифровке сначала пробует PKCS#1, затем OAEP; версия 2 — наоборот.
 */
object ChatMessageCipher {
    private const val TAG = "ChatMessageCipher"

    /**
     * Shared by encryption and by the explicit-spec decrypt attempts, with SHA-256 for both the
     * digest and MGF1, matching the transformation name.
     */
    private val RSA_OAEP_SHA256 = OAEPParameterSpec(
        "SHA-256",
        "MGF1",
        MGF1ParameterSpec.SHA256,
        PSource.PSpecified.DEFAULT,
    )

    /**
     * Written on output and checked on input to decide whether stored text is encrypted at all.
     */
    private const val PREFIX = "E2:"

    /**
     * [recipientPublicKeyPem] — X.509 SubjectPublicKeyInfo в PEM.
     * [senderPublicKey] — наш RSA-публичный ключ (для возможности читать у себя).
     */
    fun encryptUtf8(
        plain: String,
        recipientPublicKeyPem: String,
        senderPublicKey: PublicKey,
    ): String {
        val recipientPub = pemToPublicKey(recipientPublicKeyPem)
        // A new 32-byte key and 12-byte nonce per call, so no key and nonce pair is reused.
        val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val plainBytes = plain.toByteArray(Charsets.UTF_8)
        val aesSpec = SecretKeySpec(aesKey, "AES")
        // The 128-bit tag is appended by doFinal, so cipherBlob is the plaintext length plus 16
        // bytes.
        val gcmSpec = GCMParameterSpec(128, nonce)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, aesSpec, gcmSpec)
        val cipherBlob = aes.doFinal(plainBytes)

        val wrappedForRecipient = rsaEncryptOaep(aesKey, recipientPub)
        // The second wrap under the sender's own key is what lets the author decrypt their own
        // outgoing message later.
        val wrappedForSelf = rsaEncryptOaep(aesKey, senderPublicKey)

        // For example, with two 2048-bit RSA keys and a 10-byte text: 1 + 2 + 256 + 2 + 256 + 12 +
        // 26 = 555 bytes.
        val buf = ByteBuffer
            .allocate(1 + 2 + wrappedForRecipient.size + 2 + wrappedForSelf.size + nonce.size + cipherBlob.size)
            .order(ByteOrder.BIG_ENDIAN)
        // Always writes version 2, so decryption tries OAEP first for these messages.
        buf.put(2.toByte())
        buf.putShort(wrappedForRecipient.size.toShort())
        buf.put(wrappedForRecipient)
        buf.putShort(wrappedForSelf.size.toShort())
        buf.put(wrappedForSelf)
        buf.put(nonce)
        buf.put(cipherBlob)

        return PREFIX + Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    /**
     * Возвращает сырые 256-битные байты сессионного AES-ключа или null, если снять обёртку не удалось.
     */
    fun unwrapAes256Key(
        ver: Int,
        wrappedForRecipient: ByteArray,
        wrappedForSender: ByteArray,
        messageFromUserId: Int,
        myUserId: Int,
        myPrivateKey: PrivateKey,
    ): ByteArray? {
        val first: ByteArray
        val second: ByteArray
        // The ordering only decides which copy is tried first. The other copy is still attempted,
        // so a wrong guess costs failed attempts rather than failure.
        if (messageFromUserId == myUserId) {
            // Наше исходящее: сначала обёрнутый для себя, потом для собеседника.
            first = wrappedForSender
            second = wrappedForRecipient
        } else {
            first = wrappedForRecipient
            second = wrappedForSender
        }

        // Only the order differs between versions. Both paddings are always tried for each wrapped
        // copy.
        val decryptors: List<(ByteArray, PrivateKey) -> ByteArray> = if (ver == 3) {
            listOf(
                { wrapped, priv -> rsaDecryptPkcs1(wrapped, priv) },
                { wrapped, priv -> rsaDecrypt(wrapped, priv) },
            )
        } else {
            listOf(
                { wrapped, priv -> rsaDecrypt(wrapped, priv) },
                { wrapped, priv -> rsaDecryptPkcs1(wrapped, priv) },
            )
        }

        // Up to four attempts (two copies times two paddings), each of which tries several
        // providers internally. The first success returns, and lastError only feeds the log.
        var lastError: Exception? = null
        for (wrapped in listOf(first, second)) {
            for (decrypt in decryptors) {
                try {
                    return decrypt(wrapped, myPrivateKey)
                } catch (e: Exception) {
                    lastError = e
                }
            }
        }
        Log.w(TAG, "unwrapAes256Key failed ver=$ver from=$messageFromUserId me=$myUserId: ${lastError?.message}")
        // Null tells decryptIfNeeded to move on to the next private key.
        return null
    }

    /**
     * Single-key convenience overload that delegates with a one-element list.
     */
    fun decryptIfNeeded(
        stored: String,
        messageFromUserId: Int,
        myUserId: Int,
        myPrivateKey: PrivateKey,
    ): String = decryptIfNeeded(
        stored,
        messageFromUserId,
        myUserId,
        listOf(myPrivateKey),
    )

    /**
     * @param myPrivateKeys перебираем ключи по очереди, пока один не подойдёт.
     */
    fun decryptIfNeeded(
        stored: String,
        messageFromUserId: Int,
        myUserId: Int,
        myPrivateKeys: List<PrivateKey>,
    ): String {
        val trimmed = stored.trim()
        // Trimming is used only for the check. Non-encrypted input is returned exactly as stored.
        if (!trimmed.startsWith(PREFIX)) return stored
        return try {
            val packed = Base64.decode(trimmed.removePrefix(PREFIX).trim(), Base64.NO_WRAP)
            val buf = ByteBuffer.wrap(packed).order(ByteOrder.BIG_ENDIAN)
            // Read as unsigned. Only versions 2 and 3 are accepted.
            val ver = buf.get().toInt() and 0xFF
            if (ver != 2 && ver != 3) return "⚠ Неподдерживаемая версия шифра"
            // Lengths are unsigned u16. A length larger than the bytes left makes buf.get throw
            // BufferUnderflowException, which the outer catch handles.
            val wrappedForRecipient = ByteArray(buf.short.toInt() and 0xFFFF)
            buf.get(wrappedForRecipient)
            val wrappedForSender = ByteArray(buf.short.toInt() and 0xFFFF)
            buf.get(wrappedForSender)
            val nonce = ByteArray(12)
            buf.get(nonce)
            // Everything after the nonce is ciphertext plus the 16-byte tag.
            val ciphertext = ByteArray(buf.remaining())
            buf.get(ciphertext)
            // A key that unwraps but then fails GCM, because of wrong key bytes or altered data,
            // is logged and the loop continues with the next key.
            for (priv in myPrivateKeys) {
                val aesKey = unwrapAes256Key(
                    ver,
                    wrappedForRecipient,
                    wrappedForSender,
                    messageFromUserId,
                    myUserId,
                    priv,
                ) ?: continue
                try {
                    val aes = Cipher.getInstance("AES/GCM/NoPadding")
                    aes.init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(aesKey, "AES"),
                        GCMParameterSpec(128, nonce),
                    )
                    // GCM doFinal checks the tag and throws AEADBadTagException on mismatch
                    // instead of returning unverified text.
                    return String(aes.doFinal(ciphertext), Charsets.UTF_8)
                } catch (e: Exception) {
                    Log.w(TAG, "aes decrypt utf8: ${e.message}")
                }
            }
            "⚠ Не удалось расшифровать"
        } catch (e: Exception) {
            // Catches bad Base64, truncated buffers and similar corruption.
            Log.w(TAG, "decrypt parse/corrupt: ${e.message}")
            "⚠ Не удалось расшифровать"
        }
    }

    fun pemToPublicKey(pem: String): PublicKey {
        // Only the "PUBLIC KEY" armor lines and all whitespace are removed. The remaining Base64
        // must be X.509 SubjectPublicKeyInfo DER.
        val body = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        val der = Base64.decode(body, Base64.NO_WRAP)
        val spec = X509EncodedKeySpec(der)
        // Throws InvalidKeySpecException if the DER is not an RSA public key.
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    /**
     * Uses the explicit SHA-256/MGF1-SHA-256 spec, which is what the decrypt side's explicit
     * attempt mirrors.
     */
    internal fun rsaEncryptOaep(data: ByteArray, pub: PublicKey): ByteArray {
        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
            init(Cipher.ENCRYPT_MODE, pub, RSA_OAEP_SHA256)
        }.doFinal(data)
    }

    private fun rsaDecryptPkcs1(data: ByteArray, priv: PrivateKey): ByteArray {
        var last: Exception? = null
        // Null means the default provider. A missing named provider throws
        // NoSuchProviderException, which is caught so the next provider is tried.
        for (p in listOf(null, "AndroidOpenSSL", "AndroidKeyStoreBCWorkaround")) {
            try {
                val c = if (p == null) {
                    Cipher.getInstance("RSA/ECB/PKCS1Padding")
                } else {
                    Cipher.getInstance("RSA/ECB/PKCS1Padding", p)
                }
                c.init(Cipher.DECRYPT_MODE, priv)
                return c.doFinal(data)
            } catch (e: Exception) {
                last = e
            }
        }
        // Rethrows the last failure so unwrapAes256Key can record it and try the next padding.
        throw last ?: IllegalStateException("rsaDecryptPkcs1: all attempts failed")
    }

    /**
     * Перебираем: (провайдер по умолчанию / AndroidOpenSSL / AndroidKeyStoreBCWorkaround) ×
     * (init без параметров / явный OAEP SHA-256).
     */
    private fun rsaDecrypt(data: ByteArray, priv: PrivateKey): ByteArray {
        var last: Exception? = null
        for (p in listOf(null, "AndroidOpenSSL", "AndroidKeyStoreBCWorkaround")) {
            // Without a spec, the provider applies its own OAEP defaults, whose MGF1 digest may
            // differ from the explicit SHA-256 spec. Trying both covers keys or providers that
            // accept only one form.
            for (explicitSpec in listOf(false, true)) {
                try {
                    val c = if (p == null) {
                        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                    } else {
                        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", p)
                    }
                    if (explicitSpec) {
                        c.init(Cipher.DECRYPT_MODE, priv, RSA_OAEP_SHA256)
                    } else {
                        c.init(Cipher.DECRYPT_MODE, priv)
                    }
                    return c.doFinal(data)
                } catch (e: Exception) {
                    last = e
                }
            }
        }
        // Reached only after all six provider and spec combinations have failed.
        throw last ?: IllegalStateException("rsaDecrypt: all attempts failed")
    }
}
