package com.example.simplemessenger.ui

import com.example.simplemessenger.crypto.GroupAttachmentCipher
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.crypto.UserCryptoManager
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.domain.GroupMessage

import java.io.File
import java.io.FileOutputStream

suspend fun ensureGroupAttachmentCached(message: GroupMessage, activity: GroupChatActivity): File? {
    if (!message.hasAttachment) return null
    val dir = File(activity.cacheDir, "group_attachments").apply { mkdirs() }
    // Replaces anything outside letters, digits, '.', '_' and '-' and caps the length at 120, e.g.
    // "my photo.jpg" becomes "my_photo.jpg".
    val clean = (message.fileName ?: "group_file").replace(Regex("[^a-zA-Z0-9._-]"), "_").take(120)
    // The message id prefix keeps files with the same name from different messages apart.
    val f = File(dir, "${message.id}_$clean")
    // An empty file counts as missing, so an earlier failed download is retried.
    if (!f.exists() || f.length() <= 0L) {
        try {
            val body = ApiClient.api.downloadGroupMessageFile(message.id)
            FileOutputStream(f).use { output -> body.byteStream().use { input -> input.copyTo(output) } }
            body.close()
        } catch (e: Throwable) {
            // Drops any partial file so the next call downloads again instead of reading truncated
            // data.
            f.delete()
        }
    }
    if (!f.exists() || f.length() <= 0L) return null

    // Encrypted attachments are decrypted into a separate plain cache directory
    return if (GroupAttachmentCipher.looksEncrypted(f)) {
        val plainDir = File(activity.cacheDir, "group_attachments_plain").apply { mkdirs() }
        val plain = File(plainDir, "${message.id}_$clean")
        val keys = runCatching {
            SoftwareE2eRsaKeys.ensureKeyPair(activity)
            SoftwareE2eRsaKeys.getPrivateKeys(activity)
        }.getOrNull() ?: emptyList()
        val cryptoKey = runCatching { UserCryptoManager.getPrivateKey(activity) }.getOrNull()
        val ok = GroupAttachmentCipher.decryptFileToPlainFile(
            f,
            plain,
            activity.currentUserId,
            keys,
            cryptoKey
        )
        if (!ok || !plain.exists() || plain.length() <= 0L) {
            plain.delete()
            return null
        }
        plain
    } else {
        f
    }
}
