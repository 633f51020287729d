package com.example.simplemessenger.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Программные RSA-2048 пары ключей устройства для E2E (в отличие от старого ключа в AndroidKeyStore,
 * см. [UserCryptoManager]). Хранятся в EncryptedSharedPreferences списком, новая пара первой;
 * старые пары остаются, чтобы читались сообщения, зашифрованные под них.
 */
object SoftwareE2eRsaKeys {

    private const val PREFS = "e2e_rsa_keys_v1"
    private const val KEY_PAIRS = "key_pairs"
    private const val KEY_SIZE = 2048

    private fun prefs(context: Context): SharedPreferences {
        val master = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            PREFS,
            master,
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Each item is {"pub": b64 X.509 SubjectPublicKeyInfo, "priv": b64 PKCS#8}; newest first. */
    private fun loadPairs(context: Context): List<JSONObject> {
        val raw = prefs(context).getString(KEY_PAIRS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** Создаёт пару ключей, если у устройства её ещё нет. Повторный вызов ничего не меняет. */
    @Synchronized
    fun ensureKeyPair(context: Context) {
        if (loadPairs(context).isNotEmpty()) return
        prefs(context).edit().putString(KEY_PAIRS, JSONArray().put(newPair()).toString()).commit()
    }

    /** Смена ключа: новая пара становится первой, прежние остаются для чтения старых сообщений. */
    @Synchronized
    fun rotateKeyPair(context: Context) {
        val pairs = JSONArray().put(newPair())
        loadPairs(context).forEach { pairs.put(it) }
        prefs(context).edit().putString(KEY_PAIRS, pairs.toString()).commit()
    }

    private fun newPair(): JSONObject {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(KEY_SIZE) }.generateKeyPair()
        return JSONObject()
            .put("pub", Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP))
            .put("priv", Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .put("created_at_ms", System.currentTimeMillis())
    }

    /** Все закрытые ключи устройства, новый первым; пустой список, если пар нет. */
    @Synchronized
    fun getPrivateKeys(context: Context): List<PrivateKey> {
        val kf = KeyFactory.getInstance("RSA")
        return loadPairs(context).map { item ->
            kf.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(item.getString("priv"), Base64.NO_WRAP)))
        }
    }

    /** Открытый ключ новой пары в PEM (X.509 SubjectPublicKeyInfo) или null, если пар нет. */
    @Synchronized
    fun publicKeyPem(context: Context): String? {
        val pub = loadPairs(context).firstOrNull()?.getString("pub") ?: return null
        val body = pub.chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }
}
