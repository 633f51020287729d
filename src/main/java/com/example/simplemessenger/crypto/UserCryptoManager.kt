package com.example.simplemessenger.crypto

import android.content.Context
import java.security.KeyStore
import java.security.PrivateKey

/**
 * Старый ключ пользователя: RSA-пара в AndroidKeyStore. Новых пар здесь не создаётся (их ведёт
 * [SoftwareE2eRsaKeys]); ключ нужен только для расшифровки старых сообщений и пробуется последним.
 */
object UserCryptoManager {

    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "simplemessenger_e2e_rsa"

    /** Закрытый ключ из AndroidKeyStore или null, если его там нет. */
    fun getPrivateKey(context: Context): PrivateKey? {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (!ks.containsAlias(ALIAS)) return null
        return ks.getKey(ALIAS, null) as? PrivateKey
    }
}
