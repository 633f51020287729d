/*
 * Encrypts attachments into a self-describing file and decrypts them back. A random 256-bit AES
 * key encrypts the content under GCM. That key is wrapped with RSA-OAEP twice, once for the
 * recipient and once for the sender, and stored in a length-prefixed envelope after the MAGIC
 * header, followed by the nonce and the ciphertext. Decryption parses the same layout and tries
 * each supplied private key until one unwraps the AES key. It then maps the remaining bytes and
 * writes the plaintext through a memory-mapped output file.
 */
package com.example.simplemessenger.crypto

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * E2E для вложений: AES-256-GCM с заголовком [MAGIC] + envelope.
 */
object AttachmentCipher {
    private const val TAG = "AttachmentCipher"
    /**
     * Four-byte header written at the start of every encrypted file; both looksEncrypted and
     * decryptFileToPlainFile check it before anything else.
     */
    val MAGIC = byteArrayOf('E'.code.toByte(), '2'.code.toByte(), 'F'.code.toByte(), '2'.code.toByte())

    /**
     * True only when the file is at least four bytes long and begins with MAGIC; a read error
     * counts as false.
     */
    fun looksEncrypted(file: File): Boolean {
        if (file.length() < MAGIC.size) return false
        return try {
            file.inputStream().use { fis ->
                val head = ByteArray(MAGIC.size)
                readFully(fis, head) && head.contentEquals(MAGIC)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until buf is full, returning
     * false if the stream ends first.
     */
    private fun readFully(input: java.io.InputStream, buf: ByteArray): Boolean {
        var n = 0
        while (n < buf.size) {
            val r = input.read(buf, n, buf.size - n)
            if (r < 0) return false
            n += r
        }
        return true
    }

    /**
     * Шифрует поток в [encryptedOut]: MAGIC + ver 2 + два wrapped aes (с длиной u16) + nonce 12 + ciphertext+GCM tag.
     */
    fun encryptStreamToFile(
        plainInput: java.io.InputStream,
        encryptedOut: File,
        recipientPublicKeyPem: String,
        senderPublicKey: PublicKey
    ): Boolean {
        // Any failure, from PEM parsing to a write error, is logged and reported as false rather
        // than thrown.
        return try {
            val recipientPub = ChatMessageCipher.pemToPublicKey(recipientPublicKeyPem)
            // A fresh key and nonce are drawn for each file, so a nonce is never reused under the
            // same key.
            val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val gcmNonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val wrappedRecipient = ChatMessageCipher.rsaEncryptOaep(aesKey, recipientPub)
            val wrappedSender = ChatMessageCipher.rsaEncryptOaep(aesKey, senderPublicKey)
            // For two 2048-bit RSA keys, whose OAEP outputs are 256 bytes each, the envelope is 1
            // + 2 + 256 + 2 + 256 + 12 = 529 bytes. The lengths are big-endian shorts, matching
            // readU16be.
            val envelope = ByteBuffer.allocate(1 + 2 + wrappedRecipient.size + 2 + wrappedSender.size + gcmNonce.size)
                .order(ByteOrder.BIG_ENDIAN)
            envelope.put(2.toByte())
            envelope.putShort(wrappedRecipient.size.toShort())
            envelope.put(wrappedRecipient)
            envelope.putShort(wrappedSender.size.toShort())
            envelope.put(wrappedSender)
            envelope.put(gcmNonce)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, gcmNonce))
            FileOutputStream(encryptedOut).use { fos ->
                fos.write(MAGIC)
                fos.write(envelope.array())
                // Streams in 8 KiB chunks so the plaintext is never held whole; update may buffer
                // and return nothing, hence the empty check.
                val buf = ByteArray(8192)
                while (true) {
                    val n = plainInput.read(buf)
                    if (n == -1) break
                    val enc = c.update(buf, 0, n)
                    if (enc.isNotEmpty()) fos.write(enc)
                }
                // doFinal emits the remaining ciphertext plus the 16-byte GCM tag, so the tag ends
                // the file.
                fos.write(c.doFinal())
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "encryptStreamToFile: ${e.message}")
            false
        }
    }

    fun decryptFileToPlainFile(
        encryptedFile: File,
        plainOut: File,
        messageFromUserId: Int,
        myUserId: Int,
        softwarePrivateKeys: List<PrivateKey>,
        legacyPrivateKey: PrivateKey?
    ): Boolean {
        return try {
            encryptedFile.inputStream().use { fis ->
                val head = ByteArray(MAGIC.size)
                // A short read or a wrong header returns false without logging.
                if (fis.read(head) != MAGIC.size || !head.contentEquals(MAGIC)) return false
                val ver = fis.read()
                // Version 3 is accepted although encryption writes only 2; the version is passed
                // on to unwrapAes256Key.
                if (ver != 2 && ver != 3) {
                    Log.w(TAG, "decrypt: bad ver=$ver")
                    return false
                }
                // If the stream ends inside a length, readU16be gives -1 and the ByteArray
                // allocation throws, which the outer catch turns into false.
                val recipLen = readU16be(fis)
                val recipWrapped = ByteArray(recipLen).also { if (fis.read(it) != recipLen) return false }
                val senderLen = readU16be(fis)
                val senderWrapped = ByteArray(senderLen).also { if (fis.read(it) != senderLen) return false }
                val gcmNonce = ByteArray(12)
                if (fis.read(gcmNonce) != 12) return false
                var aesKey: ByteArray? = null
                // Keys are tried in list order and the first non-null result wins; the legacy key
                // is tried only after all of them fail.
                for (pk in softwarePrivateKeys) {
                    aesKey = ChatMessageCipher.unwrapAes256Key(
                        ver, recipWrapped, senderWrapped, messageFromUserId, myUserId, pk
                    )
                    if (aesKey != null) break
                }
                if (aesKey == null && legacyPrivateKey != null) {
                    aesKey = ChatMessageCipher.unwrapAes256Key(
                        ver, recipWrapped, senderWrapped, messageFromUserId, myUserId, legacyPrivateKey
                    )
                }
                if (aesKey == null) {
                    Log.w(TAG, "decrypt: unwrap aes failed")
                    return false
                }
                // rest is the ciphertext followed by the tag, mapped from the file rather than
                // read into memory. A tag that fails the check deletes plainOut, so a tampered
                // file leaves nothing.
                val rest = mapRest(fis) ?: return false
                // Uses the same 128-bit tag length as encryption; a mismatched tag makes doFinal
                // throw inside doFinalToFile.
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, gcmNonce))
                doFinalToFile(c, rest, plainOut)
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "decryptFileToPlainFile: ${e.message}")
            false
        }
    }

    /** The rest of [fis] from its position, mapped; null when nothing is left. */
    internal fun mapRest(fis: java.io.FileInputStream): ByteBuffer? {
        // Maps from the current position to the end of the file, which is just after the nonce
        // when called from decryption; mapping does not move the channel's position.
        val channel = fis.channel
        val length = channel.size() - channel.position()
        if (length <= 0) return null
        return channel.map(FileChannel.MapMode.READ_ONLY, channel.position(), length)
    }

    /**
     * Runs [cipher] over [input] into [plainOut], mapped at the output's size, so neither side is
     * held in memory whole. [input] itself is left at its position; on failure plainOut is deleted.
     */
    internal fun doFinalToFile(cipher: Cipher, input: ByteBuffer, plainOut: File) {
        // For example, 1,016 remaining bytes give an output size of 1,000, the input minus the
        // 16-byte tag, and setLength sizes the file to that before it is mapped for writing.
        try {
            RandomAccessFile(plainOut, "rw").use { raf ->
                val size = cipher.getOutputSize(input.remaining()).toLong()
                raf.setLength(size)
                // duplicate() gives the cipher its own position and limit, so the position of
                // input is left unchanged.
                cipher.doFinal(input.duplicate(), raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, size))
            }
        } catch (e: Exception) {
            // Deletes the partial output and then rethrows, so the caller's catch still sees the
            // failure and returns false.
            plainOut.delete()
            throw e
        }
    }

    /**
     * Reads two bytes as an unsigned big-endian value; for example, 0x01 0x00 gives 256, and an
     * early end of stream gives -1.
     */
    private fun readU16be(fis: java.io.FileInputStream): Int {
        val a = fis.read()
        val b = fis.read()
        if (a < 0 || b < 0) return -1
        return ((a and 0xff) shl 8) or (b and 0xff)
    }
}
