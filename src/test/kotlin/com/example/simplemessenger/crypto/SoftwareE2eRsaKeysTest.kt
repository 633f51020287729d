/*
 * Checks that the software RSA key pair is created once and then kept: a second ensureKeyPair
 * leaves the public PEM unchanged, and exactly one private key is stored, which decrypts a message
 * sealed to that PEM. It then recomputes the fingerprint as uppercase hex SHA-256 of the DER bytes
 * and compares it with KeyFingerprint.fromPem.
 */
package com.example.simplemessenger.crypto

import com.example.simplemessenger.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest
import java.util.Base64

@RunWith(AppTestRunner::class)
class SoftwareE2eRsaKeysTest {
    @Test
    fun keyPairIsKeptAndItsFingerprintIsSha256OfTheDer() {
        val context = RuntimeEnvironment.getApplication()
        SoftwareE2eRsaKeys.ensureKeyPair(context)
        val pem = SoftwareE2eRsaKeys.publicKeyPem(context)
        assertNotNull(pem)
        SoftwareE2eRsaKeys.ensureKeyPair(context)
        assertEquals(pem, SoftwareE2eRsaKeys.publicKeyPem(context))
        val keys = SoftwareE2eRsaKeys.getPrivateKeys(context)
        assertEquals(1, keys.size)
        // The stored private key belongs to the published public key.
        val stored = ChatMessageCipher.encryptUtf8("ключ", pem!!, ChatMessageCipher.pemToPublicKey(pem))
        assertEquals("ключ", ChatMessageCipher.decryptIfNeeded(stored, 1, 2, keys))

        // Strips the PEM header and footer; the MIME decoder skips the line breaks that remain.
        val der = Base64.getMimeDecoder().decode(
            pem.removePrefix("-----BEGIN PUBLIC KEY-----").removeSuffix("-----END PUBLIC KEY-----").trim()
        )
        // "%02X" prints each signed byte as two unsigned hex digits (-1 becomes FF), so 32 digest
        // bytes give the 64 characters the regex below requires.
        val expected = MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02X".format(it) }
        val fingerprint = KeyFingerprint.fromPem(pem)
        assertEquals(expected, fingerprint)
        assertEquals(true, fingerprint!!.matches(Regex("[0-9A-F]{64}")))
    }
}
