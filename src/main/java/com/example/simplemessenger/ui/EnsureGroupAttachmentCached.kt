/*
 * Returns a readable local copy of a group message attachment, or null on any failure.
 * downloadToCache fetches the server file into cacheDir/group_attachments once. If the cached
 * bytes look encrypted, they are decrypted into group_attachments_plain using the user's RSA keys
 * and crypto key.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.crypto.GroupAttachmentCipher
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.crypto.UserCryptoManager
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.domain.GroupMessage

import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody

suspend fun ensureGroupAttachmentCached(message: GroupMessage, activity: GroupChatActivity): File? {
    if (!message.hasAttachment) return null
    // A message without a file name is cached as "group_file", and a failed download ends the call
    // with null.
    val f = downloadToCache(File(activity.cacheDir, "group_attachments"), message.id, message.fileName ?: "group_file") {
        ApiClient.api.downloadGroupMessageFile(message.id)
    } ?: return null

    // Encrypted attachments are decrypted into a separate plain cache directory
    return if (GroupAttachmentCipher.looksEncrypted(f)) {
        val plainDir = File(activity.cacheDir, "group_attachments_plain").apply { mkdirs() }
        val plain = File(plainDir, f.name)
        // A key lookup failure becomes an empty list or a null key instead of throwing, so
        // decryption reports the failure.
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
        // A missing or empty output counts as failure and is deleted so no partial plain file is
        // returned.
        if (!ok || !plain.exists() || plain.length() <= 0L) {
            plain.delete()
            return null
        }
        plain
    } else {
        f
    }
}

/**
 * `dir/<id>_<name>`, downloaded through [download] unless a non-empty copy is already there; null
 * when the download failed.
 */
internal suspend fun downloadToCache(dir: File, id: Int, name: String, download: suspend () -> ResponseBody): File? {
    dir.mkdirs()
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, and
    // the name is capped at 120 characters. For example, id 7 with "my file?.pdf" gives
    // 7_my_file_.pdf.
    val clean = name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(120)
    val f = File(dir, "${id}_$clean")
    if (!f.exists() || f.length() <= 0L) {
        try {
            val body = download()
            FileOutputStream(f).use { output -> body.byteStream().use { input -> input.copyTo(output) } }
            body.close()
        } catch (e: Throwable) {
            // Any error, cancellation included, removes the partial file so a later call downloads
            // again.
            f.delete()
        }
    }
    return f.takeIf { it.exists() && it.length() > 0L }
}
