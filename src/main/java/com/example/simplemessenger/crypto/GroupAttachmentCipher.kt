/*
 * Encrypts a stream into a file under one random AES-256-GCM key that is wrapped separately for
 * each group member, and decrypts such a file for one member. Encryption wraps the key for every
 * recipient and for the sender, then writes the magic bytes, version, record count, per-user
 * records, IV and streamed ciphertext. Decryption reads the header back in the same order and
 * keeps only the caller's record. It then tries each private key until one unwraps the AES key and
 * the GCM tag verifies.
 */
package com.example.simplemessenger.crypto

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM шифрование файла «в одном мешке»: случайный AES-256 ключ
 * оборачивается под RSA каждого участника группы (ChatMessageCipher.rsaEncryptOaep).
 *
 * Формат на диске:
 *   MAGIC(5) | версия=0x01 (1) | R (u2 BE) | [userId (u4 BE) | len (u2 BE) | blob]*R |
 *   iv (12) | ciphertext+tag (конец файла)
 *
 * Каждый blob — RSA-OAEP(aesKey) для конкретного пользователя.
 */
object GroupAttachmentCipher {
    private const val TAG = "GroupAttachmentCipher"
    private val MAGIC = "GE2F1".toByteArray(Charsets.US_ASCII)

    fun looksEncrypted(file: File): Boolean {
        // A file shorter than the magic prefix is rejected without being opened.
        if (!file.isFile || file.length() < MAGIC.size) return false
        return try {
            FileInputStream(file).use { fis ->
                val buf = ByteArray(MAGIC.size)
                val r = fis.read(buf)
                // A short read yields false rather than comparing a partly filled buffer.
                r == MAGIC.size && buf.contentEquals(MAGIC)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Шифрует поток [plainInput] в файл [encryptedOut].
     * [recipientPublicKeysPem] — userId → PEM получателей; ключ отправителя добавляется отдельно.
     */
    fun encryptStreamToFile(
        plainInput: InputStream,
        encryptedOut: File,
        recipientPublicKeysPem: Map<Int, String>,
        senderUserId: Int,
        senderPublicKey: PublicKey
    ): Boolean {
        return try {
            // 32 random bytes give an AES-256 key, and 12 bytes is the GCM nonce size; both are
            // fresh for every file.
            val aesKeyBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            // The map's insertion order is the order in which records are written. If the sender
            // also appears among the recipients, the later assignment replaces that entry in
            // place, so no user id is written twice.
            val wrappedKeysByUser = LinkedHashMap<Int, ByteArray>()
            for ((uid, pem) in recipientPublicKeysPem) {
                val wrapped = ChatMessageCipher.rsaEncryptOaep(aesKeyBytes, ChatMessageCipher.pemToPublicKey(pem))
                wrappedKeysByUser[uid] = wrapped
            }
            wrappedKeysByUser[senderUserId] = ChatMessageCipher.rsaEncryptOaep(aesKeyBytes, senderPublicKey)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKeyBytes, "AES"), GCMParameterSpec(128, iv))

            FileOutputStream(encryptedOut).use { fos ->
                fos.write(MAGIC)
                // Holds the version byte and an unsigned 16-bit count; for example, four members
                // give 01 00 04.
                val hdr = ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN)
                hdr.put(0x01)
                hdr.putShort(wrappedKeysByUser.size.toShort())
                fos.write(hdr.array())
                for ((uid, rsaBlob) in wrappedKeysByUser) {
                    // Each record has a 6-byte header: a 4-byte user id followed by a 2-byte blob
                    // length. A 256-byte blob is stored with the length bytes 01 00.
                    val rec = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
                    rec.putInt(uid)
                    rec.putShort(rsaBlob.size.toShort())
                    fos.write(rec.array())
                    fos.write(rsaBlob)
                }
                fos.write(iv)
                val buf = ByteArray(8192)
                var len: Int
                while (plainInput.read(buf).also { len = it } != -1) {
                    // GCM may buffer input and return an empty array, so empty output is skipped.
                    val out = cipher.update(buf, 0, len)
                    if (out.isNotEmpty()) fos.write(out)
                }
                // Writes any remaining ciphertext plus the 16-byte tag (128 bits), which end the
                // file.
                fos.write(cipher.doFinal())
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
        myUserId: Int,
        softwarePrivateKeys: List<PrivateKey>,
        legacyPrivateKey: PrivateKey?
    ): Boolean {
        return try {
            FileInputStream(encryptedFile).use { fis ->
                val magic = ByteArray(MAGIC.size)
                // These early returns leave the whole function, and use still closes the stream.
                if (fis.read(magic) != MAGIC.size || !magic.contentEquals(MAGIC)) return false
                if (fis.read() != 0x01) return false
                val count = readU16be(fis)
                if (count <= 0) return false
                var myWrapped: ByteArray? = null
                for (i in 0 until count) {
                    val uid = readI32be(fis)
                    val len = readU16be(fis)
                    // A truncated header makes the readers return -1, which this check rejects
                    // along with zero values.
                    if (uid <= 0 || len <= 0) return false
                    val blob = ByteArray(len)
                    if (fis.read(blob) != len) return false
                    // Every record is read even after a match, so the stream ends up positioned at
                    // the IV. If a user id repeats, the last record for it wins.
                    if (uid == myUserId) myWrapped = blob
                }
                val wrapped = myWrapped ?: return false
                val iv = ByteArray(12)
                if (fis.read(iv) != iv.size) return false
                // Ciphertext and tag are mapped from the file for doFinal, not held in memory.
                val rest = AttachmentCipher.mapRest(fis) ?: return false
                // The software keys are tried first, and the legacy key, if present, is tried
                // last.
                val keys = softwarePrivateKeys + listOfNotNull(legacyPrivateKey)
                for (priv in keys) {
                    try {
                        // The same blob and user id fill both paired arguments. A null result
                        // moves on to the next key.
                        val aesKey = ChatMessageCipher.unwrapAes256Key(
                            2,
                            wrapped,
                            wrapped,
                            myUserId,
                            myUserId,
                            priv
                        ) ?: continue
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
                        // A key that fails the tag check leaves no file; the next key writes it anew.
                        AttachmentCipher.doFinalToFile(cipher, rest, plainOut)
                        return true
                    } catch (_: Exception) { }
                }
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "decryptFileToPlainFile: ${e.message}")
            false
        }
    }

    private fun readU16be(fis: FileInputStream): Int {
        val b1 = fis.read()
        val b2 = fis.read()
        if (b1 < 0 || b2 < 0) return -1
        return ((b1 and 0xFF) shl 8) or (b2 and 0xFF)
    }

    private fun readI32be(fis: FileInputStream): Int {
        val b = ByteArray(4)
        // For example, the bytes 00 00 01 2C decode to 300.
        if (fis.read(b) != 4) return -1
        return ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN).int
    }
}
