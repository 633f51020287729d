/*
 * Shows chat messages as bubbles, with a different layout for the current user's messages and for
 * everyone else's. Each bind first clears the holder's media state, then fills in time, receipt
 * and text, then sets up the file row or media preview for the attachment kind. Media files come
 * from `callbacks.ensureAttachmentCached` on the IO dispatcher and are applied on the main thread
 * only if the holder still shows the same message id. Pending loads are stored per holder in
 * `bindJobs` and cancelled on rebind or recycle, while `lastAnimatedId` makes the newest message
 * fade in once.
 */
package com.example.simplemessenger.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.example.simplemessenger.R
import com.example.simplemessenger.data.MessageDto
import com.example.simplemessenger.media.AttachmentKind
import com.example.simplemessenger.media.MessageMediaUtils
import com.example.simplemessenger.ui.widget.CapWidthFrameLayout

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All file access, playback, saving and deletion are handed to `callbacks`. `scope` runs the load
 * and menu coroutines, and `currentUserId` decides which messages count as the user's own.
 */
class MessagesAdapter(
    private val scope: CoroutineScope,
    private val currentUserId: Int,
    private val callbacks: MessageRowCallbacks
) : ListAdapter<MessageDto, RecyclerView.ViewHolder>(DiffCallback()) {

    /**
     * Highest message id already animated. At -1 any message with a non-negative id at the last
     * position animates, and `markLastAnimatedId` can raise it.
     */
    private var lastAnimatedId = -1
    /**
     * Maps a holder's hash code to its pending attachment load, so each holder has at most one
     * tracked job.
     */
    private val bindJobs: MutableMap<Int, Job> = mutableMapOf()

    /**
     * Sender decides the layout, so a message from `currentUserId` always gets TYPE_ME and
     * item_message_me.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position).from_id == currentUserId) TYPE_ME else TYPE_OTHER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val layout = if (viewType == TYPE_ME) R.layout.item_message_me else R.layout.item_message_other
        val v = inflater.inflate(layout, parent, false)
        return BubbleVH(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = getItem(position)
        val vh = holder as BubbleVH

        // Cancels the load started for whatever message this holder showed before. Without it, a
        // slow load could finish after the holder was reused.
        bindJobs[vh.hashCode()]?.cancel()

        vh.tvTime.text = formatTime(m.created_at)
        bindReceiptRow(vh, m)

        // Blank text hides the view, but the text is still set so no old text stays behind.
        vh.tvText.visibility = if (m.text.isBlank()) View.GONE else View.VISIBLE
        vh.tvText.text = m.text

        // Holders are reused, so every media view, listener and width setting from the previous
        // message must be cleared before the branches below show only what this message needs.
        resetMedia(vh)

        // Plain text messages stop here: long press asks to delete, and the bubble keeps
        // wrap-content width.
        if (!m.has_attachment) {
            vh.fileAttachmentRow.visibility = View.GONE
            applyBubbleLayout(vh, voiceFullWidth = false)
            vh.itemView.setOnLongClickListener {
                callbacks.requestDeleteMessage(m)
                true
            }
            animateIfLast(holder, m, position)
            return
        }

        // The kind drives two switches: the first sets up the file row for FILE only, the second
        // shows the matching media preview.
        val kind = MessageMediaUtils.attachmentKind(m.file_name)
        when (kind) {
            AttachmentKind.FILE -> {
                vh.fileAttachmentRow.visibility = View.VISIBLE
                vh.tvAttachment.text = formatAttachmentLabel(m)
                vh.tvAttachment.setOnClickListener {
                    // A tap downloads or reuses the cached file, then opens it on the main thread.
                    // A null file ends the coroutine without any message to the user.
                    scope.launch {
                        val f = callbacks.ensureAttachmentCached(m) ?: return@launch
                        withContext(Dispatchers.Main) {
                            callbacks.openAttachmentWithIntent(m, f)
                        }
                    }
                }
                vh.tvAttachment.setOnLongClickListener {
                    showFileAttachmentMenu(it, m)
                    true
                }
                vh.btnAttachmentMenu.setOnClickListener { showFileAttachmentMenu(it, m) }
            }
            else -> vh.fileAttachmentRow.visibility = View.GONE
        }

        when (kind) {
            AttachmentKind.FILE -> {
                vh.mediaContainer.visibility = View.GONE
                vh.btnMediaMenu.visibility = View.GONE
            }
            AttachmentKind.IMAGE -> {
                vh.mediaContainer.visibility = View.VISIBLE
                vh.btnMediaMenu.visibility = View.VISIBLE
                vh.imagePreview.visibility = View.VISIBLE
                // The preview is shown at once, and the picture fills in when `loadMediaAsync`
                // delivers the file. Coil shows a stock broken-image icon if decoding fails.
                loadMediaAsync(vh, m, AttachmentKind.IMAGE) { f ->
                    vh.imagePreview.colorFilter = null
                    vh.imagePreview.load(f) {
                        crossfade(true)
                        error(android.R.drawable.ic_menu_report_image)
                    }
                    // The click listener is set only once the file exists, so tapping before that
                    // does nothing.
                    vh.imagePreview.setOnClickListener { callbacks.openAttachmentWithIntent(m, f) }
                }
            }
            AttachmentKind.VIDEO -> {
                vh.mediaContainer.visibility = View.VISIBLE
                vh.btnMediaMenu.visibility = View.VISIBLE
                vh.videoContainer.visibility = View.VISIBLE
                loadMediaAsync(vh, m, AttachmentKind.VIDEO) { f ->
                    val frame = extractVideoFrame(f)
                    if (frame != null) vh.videoThumb.setImageBitmap(frame)
                    else vh.videoThumb.setImageResource(android.R.color.darker_gray)
                    vh.videoContainer.setOnClickListener {
                        callbacks.openVideoFullscreen(f)
                    }
                }
            }
            AttachmentKind.VOICE, AttachmentKind.AUDIO_OTHER -> {
                vh.mediaContainer.visibility = View.VISIBLE
                vh.btnMediaMenu.visibility = View.VISIBLE
                vh.voiceRow.visibility = View.VISIBLE
                // Voice and other audio share one row. Playback wiring is left to `bindVoiceRow`,
                // and `resetMedia` undoes it through `unbindVoiceRow`.
                loadMediaAsync(vh, m, kind) { f ->
                    callbacks.bindVoiceRow(vh, f, vh.btnPlayVoice, vh.tvVoiceDuration)
                }
            }
        }

        // The listener is set for every attachment kind, so the guard keeps FILE messages and
        // hidden buttons from opening the menu.
        vh.btnMediaMenu.setOnClickListener { v ->
            if (kind == AttachmentKind.FILE || vh.btnMediaMenu.visibility != View.VISIBLE) return@setOnClickListener
            // Menu ids: 1 saves to gallery, 4 saves to downloads, 2 opens, 3 deletes. Items appear
            // in the order they are added, so downloads is listed second. Ids 3 and 4 mean the
            // same actions in `showFileAttachmentMenu`.
            val popup = PopupMenu(v.context, v)
            popup.menu.add(0, 1, 0, R.string.save_to_gallery)
            popup.menu.add(0, 4, 0, R.string.save_to_downloads)
            popup.menu.add(0, 2, 0, R.string.open_attachment)
            popup.menu.add(0, 3, 0, R.string.delete_message_menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> {
                        scope.launch {
                            val f = callbacks.ensureAttachmentCached(m) ?: return@launch
                            withContext(Dispatchers.Main) { callbacks.saveMediaToGallery(m, f) }
                        }
                        true
                    }
                    4 -> {
                        scope.launch {
                            val f = callbacks.ensureAttachmentCached(m) ?: return@launch
                            withContext(Dispatchers.Main) { callbacks.saveAttachmentToDownloads(m, f) }
                        }
                        true
                    }
                    2 -> {
                        scope.launch {
                            val f = callbacks.ensureAttachmentCached(m) ?: return@launch
                            withContext(Dispatchers.Main) {
                                // Videos open in the app's fullscreen player, and other media open
                                // through an intent.
                                if (kind == AttachmentKind.VIDEO) callbacks.openVideoFullscreen(f)
                                else callbacks.openAttachmentWithIntent(m, f)
                            }
                        }
                        true
                    }
                    3 -> {
                        callbacks.requestDeleteMessage(m)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        vh.itemView.setOnLongClickListener {
            callbacks.requestDeleteMessage(m)
            true
        }

        // Only voice and other audio bubbles stretch to the full row width.
        applyBubbleLayout(vh, voiceFullWidth = kind == AttachmentKind.VOICE || kind == AttachmentKind.AUDIO_OTHER)
        animateIfLast(holder, m, position)
    }

    /**
     * Full-width mode turns off the frame's width cap and gives the frame weight 1 with width 0,
     * so it takes the rest of the row. Otherwise the frame and its content wrap their content
     * under the cap.
     */
    private fun applyBubbleLayout(vh: BubbleVH, voiceFullWidth: Boolean) {
        val frame = vh.bubbleWidthFrame
        val content = vh.bubbleContent
        frame.capEnabled = !voiceFullWidth
        // Only works when the frame sits in a LinearLayout. In any other parent the cap flag
        // changes but the widths stay as they were.
        val lp = frame.layoutParams as? LinearLayout.LayoutParams ?: return
        if (voiceFullWidth) {
            lp.width = 0
            lp.weight = 1f
            content.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = 0f
            content.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // The params are set again and both views re-measured, so the changed width and weight
        // take effect on a holder that is already laid out.
        frame.layoutParams = lp
        frame.requestLayout()
        content.requestLayout()
    }

    /**
     * Animates only the item at the last position whose id is above `lastAnimatedId`. Example:
     * with lastAnimatedId 41, message 42 at the end starts at alpha 0 and 18 px lower, slides in
     * over 180 ms, and lastAnimatedId becomes 42. Binding 42 again then takes the static branch.
     */
    private fun animateIfLast(holder: RecyclerView.ViewHolder, m: MessageDto, position: Int) {
        if (position != itemCount - 1 || m.id <= lastAnimatedId) {
            // The static branch also clears alpha or translation left over from an animation that
            // a recycled holder did not finish.
            holder.itemView.alpha = 1f
            holder.itemView.translationY = 0f
            return
        }
        holder.itemView.alpha = 0f
        holder.itemView.translationY = 18f
        holder.itemView.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(180)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
        lastAnimatedId = m.id
    }

    /**
     * Puts the holder back to a text-only state: media hidden, images and click listeners cleared,
     * voice row unbound, and wrap-content width.
     */
    private fun resetMedia(vh: BubbleVH) {
        vh.mediaContainer.visibility = View.GONE
        vh.imagePreview.visibility = View.GONE
        vh.videoContainer.visibility = View.GONE
        vh.voiceRow.visibility = View.GONE
        vh.btnMediaMenu.visibility = View.GONE
        vh.imagePreview.setImageDrawable(null)
        vh.videoThumb.setImageDrawable(null)
        vh.imagePreview.setOnClickListener(null)
        vh.videoContainer.setOnClickListener(null)
        vh.tvAttachment.setOnClickListener(null)
        vh.tvAttachment.setOnLongClickListener(null)
        vh.btnAttachmentMenu.setOnClickListener(null)
        vh.fileAttachmentRow.visibility = View.GONE
        callbacks.unbindVoiceRow(vh)
        vh.btnPlayVoice.setOnClickListener(null)
        applyBubbleLayout(vh, voiceFullWidth = false)
    }

    /**
     * Gets the file off the main thread, then checks on the main thread that the holder is still
     * bound and still shows message `msgId`. If not, the result is dropped. A null file shows the
     * failure state, and anything else goes to `onReady`.
     */
    private fun loadMediaAsync(
        vh: BubbleVH,
        m: MessageDto,
        kind: AttachmentKind,
        onReady: (File) -> Unit
    ) {
        val msgId = m.id
        val job = scope.launch(Dispatchers.IO) {
            val file = callbacks.ensureAttachmentCached(m)
            withContext(Dispatchers.Main) {
                if (vh.bindingAdapterPosition == RecyclerView.NO_POSITION) return@withContext
                // The position can point past the current list while the list is changing, so a
                // failed lookup drops the result instead of crashing.
                val dto = try {
                    getItem(vh.bindingAdapterPosition)
                } catch (_: Exception) {
                    return@withContext
                }
                if (dto.id != msgId) return@withContext
                if (file == null) {
                    bindAttachmentLoadFailed(vh, kind)
                    return@withContext
                }
                onReady(file)
            }
        }
        // Replaces any job stored for this holder, so the next bind or recycle cancels this one.
        bindJobs[vh.hashCode()] = job
    }

    /**
     * Shows a placeholder for the failed kind. Tapping it calls `notifyItemChanged`, which rebinds
     * the row and runs `loadMediaAsync` again. FILE has no preview, so nothing changes for it.
     */
    private fun bindAttachmentLoadFailed(vh: BubbleVH, kind: AttachmentKind) {
        val retry = View.OnClickListener {
            val pos = vh.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos)
        }
        when (kind) {
            AttachmentKind.IMAGE -> {
                vh.imagePreview.setImageResource(android.R.drawable.ic_menu_gallery)
                vh.imagePreview.colorFilter = null
                vh.imagePreview.contentDescription = vh.itemView.context.getString(R.string.attachment_tap_to_retry)
                vh.imagePreview.setOnClickListener(retry)
            }
            AttachmentKind.VIDEO -> {
                vh.videoThumb.setImageResource(android.R.drawable.ic_media_play)
                vh.videoContainer.setOnClickListener(retry)
            }
            AttachmentKind.VOICE, AttachmentKind.AUDIO_OTHER -> {
                // A dash takes the place of the duration, since no file was available to read it
                // from.
                vh.tvVoiceDuration.text = "—"
                vh.btnPlayVoice.setOnClickListener(retry)
            }
            else -> {}
        }
    }

    /**
     * Cancels and forgets the holder's load before the views are cleared, so a late result cannot
     * fill in a holder that is waiting to be reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        bindJobs.remove(holder.hashCode())?.cancel()
        if (holder is BubbleVH) {
            callbacks.unbindVoiceRow(holder)
            resetMedia(holder)
        }
        super.onViewRecycled(holder)
    }

    private fun extractVideoFrame(file: File): Bitmap? {
        return try {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(file.absolutePath)
                // Asks for the sync frame closest to 1 microsecond, which is the keyframe nearest
                // the start of the video. Any failure gives null, and the caller then shows a grey
                // placeholder; the retriever is released either way.
                mmr.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
                mmr.release()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Lets the caller set the animation threshold, for example to the newest id of a freshly
     * loaded list, so that only messages with higher ids animate.
     */
    fun markLastAnimatedId(lastId: Int) {
        lastAnimatedId = lastId
    }

    /**
     * Builds the file row label. A missing name becomes "файл", a negative size is clamped to 0,
     * and sizes of 1 MiB or more show one decimal in МБ. Example: 1,572,864 bytes gives "1.5 МБ",
     * and 900,000 bytes gives 878 КБ, since the integer division drops the fraction.
     */
    private fun formatAttachmentLabel(m: MessageDto): String {
        val baseName = m.file_name ?: "файл"
        val sizeBytes = m.file_size?.toLong()?.coerceAtLeast(0L)
        if (sizeBytes == null) return "📎 $baseName"

        val mb = sizeBytes / (1024.0 * 1024.0)
        return if (mb >= 1.0) {
            "📎 $baseName (${"%.1f".format(mb)} МБ)"
        } else {
            val kb = sizeBytes / 1024L
            "📎 $baseName ($kb КБ)"
        }
    }

    /** Статус доставки/прочтения только для своих сообщений, цвет из [R.color]. */
    private fun bindReceiptRow(vh: BubbleVH, m: MessageDto) {
        // Layouts without a receipt view skip this step entirely.
        val receipt = vh.tvReceipt ?: return
        if (m.from_id != currentUserId) {
            receipt.visibility = View.GONE
            return
        }
        receipt.visibility = View.VISIBLE
        val res = vh.itemView.context
        // A message still waiting to be sent shows the ellipsis whatever its read flag says.
        if (m.is_pending_local) {
            receipt.text = "…"
            receipt.setTextColor(ContextCompat.getColor(res, R.color.hacker_matrix_dim))
            return
        }
        if (m.is_read) {
            receipt.text = res.getString(R.string.receipt_read_mark)
            receipt.setTextColor(ContextCompat.getColor(res, R.color.hacker_matrix))
        } else {
            receipt.text = res.getString(R.string.receipt_delivered_mark)
            receipt.setTextColor(ContextCompat.getColor(res, R.color.hacker_matrix_dim))
        }
    }

    /**
     * Looks up each view once when the row is created. Both message layouts must contain every id
     * here except tvReceipt, which can be missing.
     */
    class BubbleVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bubbleWidthFrame: CapWidthFrameLayout = itemView.findViewById(R.id.bubbleWidthFrame)
        val bubbleContent: LinearLayout = itemView.findViewById(R.id.bubbleContent)
        val tvText: TextView = itemView.findViewById(R.id.tvText)

        val fileAttachmentRow: LinearLayout = itemView.findViewById(R.id.fileAttachmentRow)
        val tvAttachment: TextView = itemView.findViewById(R.id.tvAttachment)
        val btnAttachmentMenu: ImageButton = itemView.findViewById(R.id.btnAttachmentMenu)

        val tvReceipt: TextView? = itemView.findViewById(R.id.tvReceipt)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)

        val mediaContainer: FrameLayout = itemView.findViewById(R.id.mediaContainer)
        val imagePreview: ImageView = itemView.findViewById(R.id.imagePreview)
        val videoContainer: FrameLayout = itemView.findViewById(R.id.videoContainer)
        val videoThumb: ImageView = itemView.findViewById(R.id.videoThumb)
        val voiceRow: LinearLayout = itemView.findViewById(R.id.voiceRow)
        val btnPlayVoice: ImageButton = itemView.findViewById(R.id.btnPlayVoice)
        val tvVoiceDuration: TextView = itemView.findViewById(R.id.tvVoiceDuration)
        val btnMediaMenu: ImageButton = itemView.findViewById(R.id.btnMediaMenu)
    }

    /**
     * Rows are matched by id and compared with `==`, so a change to any compared field, such as
     * the read flag or pending flag, rebinds that row.
     */
    private class DiffCallback : DiffUtil.ItemCallback<MessageDto>() {
        override fun areItemsTheSame(oldItem: MessageDto, newItem: MessageDto) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: MessageDto, newItem: MessageDto) = oldItem == newItem
    }

    /**
     * Takes characters 11 to 15 of the timestamp, which is "HH:MM" in a "YYYY-MM-DDTHH:MM:SS"
     * string. Strings shorter than 16 characters give an empty time.
     */
    private fun formatTime(iso: String): String = try {
        if (iso.length >= 16) iso.substring(11, 16) else ""
    } catch (_: Exception) { "" }

    /**
     * Menu for plain file attachments: only save to downloads (id 4) and delete (id 3), with the
     * same meanings as in the media menu.
     */
    private fun showFileAttachmentMenu(anchor: View, m: MessageDto) {
        val popup = PopupMenu(anchor.context, anchor)
        popup.menu.add(0, 4, 0, R.string.save_to_downloads)
        popup.menu.add(0, 3, 0, R.string.delete_message_menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                3 -> {
                    callbacks.requestDeleteMessage(m)
                    true
                }
                4 -> {
                    scope.launch {
                        val f = callbacks.ensureAttachmentCached(m) ?: return@launch
                        withContext(Dispatchers.Main) { callbacks.saveAttachmentToDownloads(m, f) }
                    }
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * View type values returned by `getItemViewType` and used by `onCreateViewHolder` to pick the
     * layout.
     */
    private companion object {
        const val TYPE_ME = 1
        const val TYPE_OTHER = 2
    }
}
