/*
 * Checks that a message encrypted by encryptUtf8, with the recipient's PEM key and the sender's
 * own public key, decrypts for both sides. With an unrelated private key it must yield the fixed
 * failure text instead of throwing.
 */
package com.example.simplemessenger.crypto

import com.example.simplemessenger.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64

@RunWith(AppTestRunner::class)
class ChatMessageCipherTest {
    private fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun pem(kp: KeyPair) =
        "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(kp.public.encoded) + "\n-----END PUBLIC KEY-----"

    @Test
    fun textRoundTripForRecipientAndSenderButNotForAForeignKey() {
        val alice = rsa()
        val bob = rsa()
        val stranger = rsa()
        val plain = "Привет, Боб! 👋"
        val stored = ChatMessageCipher.encryptUtf8(plain, pem(bob), alice.public)

        // Alice (id 1) sends to Bob (id 2).
        assertEquals(plain, ChatMessageCipher.decryptIfNeeded(stored, 1, 2, bob.private))
        // With the reader id equal to the sender id 1, Alice's own private key must open the
        // message.
        assertEquals(plain, ChatMessageCipher.decryptIfNeeded(stored, 1, 1, alice.private))
        assertEquals("⚠ Не удалось расшифровать", ChatMessageCipher.decryptIfNeeded(stored, 1, 2, stranger.private))
    }
}
