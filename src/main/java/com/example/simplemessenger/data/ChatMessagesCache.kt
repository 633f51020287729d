/*
 * Stores each owner/peer chat's message list as Gson JSON in an encrypted file named
 * "owner_peer.cache" under filesDir/chat_cache. Every public call holds one shared lock, so cache
 * reads, writes and deletes are serialized within the process. load may call save or clear while
 * holding that lock, which works only because the lock is reentrant. Errors are swallowed: load
 * returns null and the other calls just do nothing.
 */
package com.example.simplemessenger.data

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Chat messages cached on disk per owner/peer pair, encrypted with [EncryptedFile].
 */
object ChatMessagesCache {
    private val gson = Gson()
    private val listTypeToken = object : TypeToken<List<MessageDto>>() {}.type
    private val lock = ReentrantLock()

    private fun dir(context: Context): File =
        File(context.filesDir, "chat_cache").apply { if (!isDirectory) mkdirs() }

    private fun file(context: Context, ownerId: Int, peerId: Int): File =
        File(dir(context), "${ownerId}_${peerId}.cache")

    /**
     * The master key alias is fetched on every call; getOrCreate reuses the existing keystore key
     * after the first time.
     */
    private fun encryptedFile(context: Context, file: File): EncryptedFile {
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedFile.Builder(
            file,
            context.applicationContext,
            masterKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }

    private fun readBytes(context: Context, file: File): ByteArray =
        encryptedFile(context, file).openFileInput().use { input ->
            input.readBytes()
        }

    /** Returns cached messages, or null. */
    fun load(context: Context, ownerId: Int, peerId: Int): List<MessageDto>? = lock.withLock {
        // Non-positive ids never name a cache file, so the call returns null without touching
        // disk.
        if (ownerId <= 0 || peerId <= 0) return null
        return try {
            val f = file(context, ownerId, peerId)
            // A missing or zero-length file yields null rather than an empty list.
            if (!f.isFile || f.length() == 0L) return null
            val json = try {
                String(readBytes(context, f), Charsets.UTF_8)
            } catch (_: Exception) {
                // Not decryptable: read as plain JSON and re-save it encrypted.
                val legacy = f.readText()
                val parsedLegacy = gson.fromJson<List<MessageDto>>(legacy, listTypeToken)
                // A non-empty plain list is rewritten encrypted. An empty or null one has its file
                // deleted instead, because save ignores empty lists.
                if (!parsedLegacy.isNullOrEmpty()) {
                    save(context, ownerId, peerId, parsedLegacy)
                } else {
                    clear(context, ownerId, peerId)
                }
                // The plain text is still returned and parsed below, so the caller gets these
                // messages on this call too.
                legacy
            }
            gson.fromJson<List<MessageDto>>(json, listTypeToken)
        } catch (_: Exception) {
            null
        }
    }

    fun save(context: Context, ownerId: Int, peerId: Int, messages: List<MessageDto>): Unit = lock.withLock {
        // An empty list is never written, so it leaves any existing cache file as it was; use
        // clear to remove it.
        if (ownerId <= 0 || peerId <= 0 || messages.isEmpty()) return
        try {
            val f = file(context, ownerId, peerId)
            // The file is deleted first because EncryptedFile refuses to open output on a file
            // that already exists.
            if (f.exists()) f.delete()
            val encrypted = encryptedFile(context, f)
            encrypted.openFileOutput().use { out ->
                out.write(gson.toJson(messages).toByteArray(Charsets.UTF_8))
                out.flush()
            }
        } catch (_: Exception) {
        }
    }

    fun clear(context: Context, ownerId: Int, peerId: Int): Unit = lock.withLock {
        if (ownerId <= 0 || peerId <= 0) return
        try {
            file(context, ownerId, peerId).delete()
        } catch (_: Exception) {
        }
    }

    /** Wipe all cached chats. */
    fun clearAll(context: Context): Unit = lock.withLock {
        try {
            // The directory itself is removed too; dir recreates it on the next save or load.
            File(context.filesDir, "chat_cache").deleteRecursively()
        } catch (_: Exception) {
        }
    }
}
