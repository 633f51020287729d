/*
 * Serves the message list's row callbacks. Attachments are fetched into a cache folder through
 * downloadToCache and decrypted when the blob looks encrypted. They are then handed to other apps
 * through FileProvider intents, or copied into MediaStore or public Downloads on IO coroutines
 * that report their result to the activity on the main thread. Voice playback keeps one
 * MediaPlayer, with the path and button it belongs to, in three fields that only togglePlayback
 * and stopPlayback write. Button tags tie late duration probes and icon resets to the row that
 * still shows that file.
 */
package com.example.simplemessenger.ui

import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.crypto.AttachmentCipher
import com.example.simplemessenger.crypto.SoftwareE2eRsaKeys
import com.example.simplemessenger.crypto.UserCryptoManager
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.MessageDto
import com.example.simplemessenger.media.AttachmentKind
import com.example.simplemessenger.media.MessageMediaUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the message rows of [ChatActivity] ask of it: received attachments downloaded and
 * decrypted into the cache, opened through the FileProvider, saved to downloads or the gallery,
 * voice messages played (one at a time), and the delete request.
 */
internal class ChatRowCallbacks(private val activity: ChatActivity) : MessageRowCallbacks {

    /**
     * The single active player, or null when nothing plays; it is set only after prepare and start
     * have succeeded.
     */
    private var player: MediaPlayer? = null
    /**
     * Absolute path of the playing file; bindVoiceRow compares it with each row's tag so that only
     * that file's row shows the pause icon.
     */
    private var playingPath: String? = null
    private var playingButton: ImageButton? = null

    /** `attachments/<id>_<name>` as downloaded; an E2 blob is decrypted to `attachments_plain/`. */
    override suspend fun ensureAttachmentCached(msg: MessageDto): File? = withContext(Dispatchers.IO) {
        // A message without an attachment returns null before any network call.
        if (!msg.has_attachment) return@withContext null
        // The same name PeerConversationCleaner removes: "my photo.jpg" becomes "my_photo.jpg".
        val f = downloadToCache(File(activity.cacheDir, "attachments"), msg.id, msg.file_name ?: "file") {
            ApiClient.api.downloadMessageFile(msg.id)
        } ?: return@withContext null
        // A plaintext download is returned straight from the attachments folder.
        if (!AttachmentCipher.looksEncrypted(f)) return@withContext f

        val plain = File(File(activity.cacheDir, "attachments_plain").apply { mkdirs() }, f.name)
        // A non-empty earlier decryption is reused, so each cached name is decrypted once; a
        // zero-length leftover is decrypted again.
        if (plain.exists() && plain.length() > 0L) return@withContext plain
        // ensureKeyPair runs before getPrivateKeys; any exception yields an empty key list rather
        // than failing, so decryption can still try the legacy key.
        val keys = runCatching {
            SoftwareE2eRsaKeys.ensureKeyPair(activity)
            SoftwareE2eRsaKeys.getPrivateKeys(activity)
        }.getOrNull().orEmpty()
        // Null when the legacy key lookup throws.
        val legacyKey = runCatching { UserCryptoManager.getPrivateKey(activity) }.getOrNull()
        val ok = AttachmentCipher.decryptFileToPlainFile(f, plain, msg.from_id, activity.currentUserId, keys, legacyKey)
        // A failed or empty output is deleted so the reuse check above never returns it. The error
        // is shown on the main thread because this block runs on IO.
        if (!ok || plain.length() <= 0L) {
            plain.delete()
            withContext(Dispatchers.Main) { activity.showAttachmentDecryptFailed() }
            return@withContext null
        }
        plain
    }

    private fun mimeOf(name: String?): String {
        // Example: "Report.PDF" gives "pdf", and "archive.tar.gz" gives "gz"; a name without a dot
        // gives "", which falls back to application/octet-stream.
        val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    private fun view(file: File, mime: String) {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws if the file
        // lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // Lets the viewing app read the content URI without its own storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    override fun openAttachmentWithIntent(msg: MessageDto, file: File) = view(file, mimeOf(msg.file_name))

    override fun openVideoFullscreen(file: File) = view(file, "video/*")

    override fun saveAttachmentToDownloads(msg: MessageDto, file: File) {
        val name = msg.file_name ?: file.name
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // On Q and newer the file goes through MediaStore Downloads. Older versions copy it
            // directly into public Downloads, replacing a file of the same name. Any failure
            // yields a null uri, which is passed on to the activity.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                copyToMediaStore(MediaStore.Downloads.EXTERNAL_CONTENT_URI, name, mimeOf(name), file)
            } else {
                runCatching {
                    val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
                    file.copyTo(out, overwrite = true)
                    Uri.fromFile(out)
                }.getOrNull()
            }
            withContext(Dispatchers.Main) { activity.showAttachmentDownloadResult(uri) }
        }
    }

    override fun saveMediaToGallery(msg: MessageDto, file: File) {
        val name = msg.file_name ?: file.name
        // The collection is chosen from the file name's kind; anything not video, voice or other
        // audio goes to Images.
        val collection = when (MessageMediaUtils.attachmentKind(name)) {
            AttachmentKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            AttachmentKind.VOICE, AttachmentKind.AUDIO_OTHER -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val uri = copyToMediaStore(collection, name, mimeOf(name), file)
            withContext(Dispatchers.Main) { activity.showGallerySaveResult(uri) }
        }
    }

    /** A new MediaStore entry filled with [file]; null when it cannot be made or written. */
    private fun copyToMediaStore(collection: Uri, name: String, mime: String, file: File): Uri? = try {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
        val resolver = activity.contentResolver
        // The inserted uri is kept only if an output stream opened: a null stream makes use return
        // null, so takeIf fails; copy errors reach the catch.
        resolver.insert(collection, values)?.takeIf { uri ->
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } != null
        }
    } catch (_: Exception) {
        null
    }

    override fun requestDeleteMessage(msg: MessageDto) = activity.requestDeleteMessage(msg)

    /** The play button carries the file's path as its tag, so a late duration finds only its own row. */
    override fun bindVoiceRow(holder: RecyclerView.ViewHolder, file: File, playBtn: ImageButton, durationView: TextView) {
        val tag = file.absolutePath
        // The tag is set before the async probe starts, so a recycled button already carries its
        // new path when an old result arrives.
        playBtn.tag = tag
        playBtn.setImageResource(
            if (playingPath == tag) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
        )
        playBtn.setOnClickListener { togglePlayback(file, playBtn) }
        // The duration is read with a separate throwaway player that finally always releases. Any
        // failure ends the coroutine quietly and leaves the duration view as it was.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val ms = runCatching {
                MediaPlayer().run {
                    try {
                        setDataSource(tag)
                        prepare()
                        duration.toLong()
                    } finally {
                        release()
                    }
                }
            }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) { activity.bindVoiceRowDuration(playBtn, tag, durationView, ms) }
        }
    }

    /**
     * Clearing the tag means stopPlayback's tag check no longer matches this button, so its icon
     * is not reset after recycling.
     */
    override fun unbindVoiceRow(holder: RecyclerView.ViewHolder) {
        (holder as? MessagesAdapter.BubbleVH)?.btnPlayVoice?.tag = null
    }

    /** A tap on the playing row stops it; a tap on another row stops the old one and plays the new. */
    private fun togglePlayback(file: File, button: ImageButton) {
        val path = file.absolutePath
        // Read before stopPlayback, which clears playingPath.
        val wasPlaying = playingPath == path
        stopPlayback()
        if (wasPlaying) return
        val mp = MediaPlayer()
        try {
            mp.setDataSource(path)
            // On natural end the player is released and the icon reset, just like a second tap.
            mp.setOnCompletionListener { stopPlayback() }
            mp.prepare()
            mp.start()
        } catch (_: Exception) {
            // State was already cleared by stopPlayback, so a file that cannot play leaves nothing
            // playing and the play icon showing.
            mp.release()
            return
        }
        player = mp
        playingPath = path
        playingButton = button
        button.setImageResource(android.R.drawable.ic_media_pause)
    }

    private fun stopPlayback() {
        // Release is skipped when no player exists.
        player?.release()
        player = null
        // A recycled button now shows another row; it is left alone.
        playingButton?.takeIf { it.tag == playingPath }?.setImageResource(android.R.drawable.ic_media_play)
        playingPath = null
        playingButton = null
    }

    /** Called when the screen is destroyed. */
    fun release() = stopPlayback()
}
