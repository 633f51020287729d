package com.example.simplemessenger.crypto

import android.util.Base64
import android.util.Log
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Шифрование текста «в одном мешке»: один AES-256-GCM пейлоад, ключ
 * оборачивается RSA-OAEP под public key КАЖДОГО участника.
 *
 * Формат строки: "GE2:" + json, где json =
 * { "v": 1, "iv": b64(12), "ct": b64(ciphertext+tag), "keys": { "<userId>": b64(rsaWrappedKey) } }
 */
object GroupMessageCipher {
    private const val TAG = "GroupMessageCipher"
    private const val PREFIX = "GE2:"

    /**
     * Trims like decryptIfNeeded, so leading whitespace does not hide the prefix.
     */
    fun looksEncrypted(text: String?): Boolean = text?.trim()?.startsWith(PREFIX) == true

    /**
     * Шифрует [plain] под всех получателей ([recipientPublicKeysPem] — userId → PEM),
     * а также под самого отправителя.
     * Возвращает строку с префиксом "GE2:" или null при ошибке.
     */
    fun encryptUtf8(
        plain: String,
        recipientPublicKeysPem: Map<Int, String>,
        senderUserId: Int,
        senderPublicKey: PublicKey
    ): String? {
        return try {
            val aesKeyBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(aesKeyBytes, "AES"),
                GCMParameterSpec(128, iv)
            )
            // The result is the ciphertext followed by the 16-byte tag, e.g. 5 bytes of UTF-8 give
            // 21 bytes of ct.
            val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))

            val keysObj = JSONObject()
            // Recipients go in first; the sender's entry below replaces any recipient entry with
            // the same id, since JSON object keys are unique.
            for ((uid, pem) in recipientPublicKeysPem) {
                val wrapped = ChatMessageCipher.rsaEncryptOaep(
                    aesKeyBytes,
                    ChatMessageCipher.pemToPublicKey(pem)
                )
                keysObj.put(uid.toString(), Base64.encodeToString(wrapped, Base64.NO_WRAP))
            }
            // И самому отправителю.
            keysObj.put(
                senderUserId.toString(),
                Base64.encodeToString(
                    ChatMessageCipher.rsaEncryptOaep(aesKeyBytes, senderPublicKey),
                    Base64.NO_WRAP
                )
            )

            val json = JSONObject()
                .put("v", 1)
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                .put("keys", keysObj)
            // JSONObject.toString() is compact, so the stored value is a single line starting with
            // the prefix.
            PREFIX + json.toString()
        } catch (e: Exception) {
            Log.w(TAG, "encryptUtf8: ${e.message}")
            null
        }
    }

    /**
     * Расшифровывает групповое сообщение, перебирая [privateKeys] и [legacyPrivateKey].
     * Строку без префикса возвращает как есть. Если ключа для [myUserId] нет или что-то
     * сломалось — отдаёт короткое понятное сообщение, а не падает.
     */
    fun decryptIfNeeded(
        stored: String,
        myUserId: Int,
        privateKeys: List<PrivateKey>,
        legacyPrivateKey: PrivateKey? = null
    ): String {
        val trimmed = stored.trim()
        // Text without the prefix is returned untrimmed, exactly as stored.
        if (!trimmed.startsWith(PREFIX)) return stored
        try {
            val json = JSONObject(trimmed.removePrefix(PREFIX))
            // A missing "v" reads as 0 and is rejected.
            if (json.optInt("v") != 1) return "⚠ Неподдерживаемая версия шифра"
            val keys = json.optJSONObject("keys")
            // A missing "keys" object or missing entry both yield an empty string.
            val wrappedB64 = keys?.optString(myUserId.toString()).orEmpty()
            if (wrappedB64.isBlank()) return "⚠ Нет ключа для текущего участника"
            val wrapped = Base64.decode(wrappedB64, Base64.NO_WRAP)
            // Missing iv or ct decode to empty arrays here rather than throwing.
            val iv = Base64.decode(json.optString("iv"), Base64.NO_WRAP)
            val ct = Base64.decode(json.optString("ct"), Base64.NO_WRAP)

            // Keys are tried in list order, the legacy key last; the first one that unwraps and
            // passes the tag check wins.
            for (priv in privateKeys + listOfNotNull(legacyPrivateKey)) {
                try {
                    val aesKeyBytes = ChatMessageCipher.unwrapAes256Key(
                        2,
                        wrapped,
                        wrapped,
                        myUserId,
                        myUserId,
                        priv
                    ) ?: continue
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(aesKeyBytes, "AES"),
                        GCMParameterSpec(128, iv)
                    )
                    val plain = cipher.doFinal(ct)
                    return String(plain, Charsets.UTF_8)
                } catch (_: Exception) {
                    // Не подошёл этот приватный ключ — пробуем следующий.
                }
            }
            // Reached when every key returned null or threw; warnings come back as message text,
            // not as errors.
            return "⚠ Не удалось расшифровать"
        } catch (e: Exception) {
            Log.w(TAG, "decryptIfNeeded: ${e.message}")
            return "⚠ Не удалось расшифровать"
        }
    }
}
