/*
 * Measures and deletes the local data that settings can reset. totalClearableBytes sums the same
 * locations that clearAll removes, so a new cache must be added to both methods. The chat cache is
 * deleted through ChatMessagesCache, and image data through Coil's caches rather than by path.
 */
package com.example.simplemessenger.data

import android.content.Context
import coil.Coil
import com.example.simplemessenger.update.AppUpdatePromptHelper
import java.io.File

/**
 * Локальные кэши, которые можно сбросить из настроек: история чатов, временные файлы e2_ и gif_send_,
 * файлы к сообщениям, обновления, запись голоса и кэш Coil.
 */
object AppClearableCache {

    /**
     * Recurses into directories; a missing path, or one whose listing fails and returns null,
     * counts as 0 bytes.
     */
    private fun fileOrDirBytes(f: File): Long {
        if (!f.exists()) return 0L
        if (f.isFile) return f.length()
        return f.listFiles()?.sumOf { fileOrDirBytes(it) } ?: 0L
    }

    /**
     * Counts only plain files that sit directly in cacheDir, so folders with these prefixes are
     * skipped.
     */
    private fun tempFilesInCacheRoot(cacheDir: File): Long {
        val files = cacheDir.listFiles() ?: return 0L
        return files
            .filter { it.isFile && (it.name.startsWith("e2_") || it.name.startsWith("gif_send_")) }
            .sumOf { it.length() }
    }

    /** Суммарный размер локальных кэшей в байтах. */
    fun totalClearableBytes(context: Context): Long {
        return (
            fileOrDirBytes(File(context.filesDir, "chat_cache")) +
                fileOrDirBytes(File(context.cacheDir, "attachments")) +
                fileOrDirBytes(File(context.cacheDir, "attachments_plain")) +
                fileOrDirBytes(File(context.cacheDir, "updates")) +
                fileOrDirBytes(File(context.cacheDir, "voice_record")) +
                tempFilesInCacheRoot(context.cacheDir) +
                fileOrDirBytes(File(context.cacheDir, "image_cache"))
            )
    }

    fun clearAll(context: Context) {
        ChatMessagesCache.clearAll(context)
        File(context.cacheDir, "attachments").deleteRecursively()
        File(context.cacheDir, "attachments_plain").deleteRecursively()
        File(context.cacheDir, "updates").deleteRecursively()
        File(context.cacheDir, "voice_record").deleteRecursively()
        // Mirrors tempFilesInCacheRoot by touching top-level files only, so e2_ and gif_send_
        // files inside subfolders are left alone.
        context.cacheDir.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            if (f.name.startsWith("e2_") || f.name.startsWith("gif_send_")) {
                f.delete()
            }
        }
        AppUpdatePromptHelper.clearPendingInstallFlagAfterCacheCleared(context)
        // runCatching swallows any error from Coil, so a failure here never escapes clearAll once
        // the files above are gone.
        runCatching {
            val loader = Coil.imageLoader(context)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }
    }
}
