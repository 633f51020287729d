/*
 * A RecyclerView adapter that draws each UserDto as a contact row. A row shows an id-based avatar
 * colour, the remote avatar image, name, display id, login, a last-message preview with a relative
 * time, presence text and an unread dot. A tap on the row goes to onOpenChat. The row's popup menu
 * goes to onRemoveContact or onBlockContact. updateData swaps in a new list and lets DiffUtil
 * compute which rows changed. Every timestamp string is parsed as UTC; the text shown comes from
 * the device clock and timezone.
 */
package com.example.simplemessenger.ui

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.example.simplemessenger.R
import com.example.simplemessenger.data.AvatarUrlHelper
import com.example.simplemessenger.data.UserDto
import com.example.simplemessenger.data.UserIdFormatter
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * items is changed only by updateData, which keeps it in step with the notifications RecyclerView
 * receives.
 */
class ContactsAdapter(
    private var items: List<UserDto>,
    private val onOpenChat: (UserDto) -> Unit,
    private val onRemoveContact: (UserDto) -> Unit,
    private val onBlockContact: (UserDto) -> Unit,
) : RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>() {
    /**
     * The view lookups run once per inflated row, and recycled rows reuse them on every bind.
     */
    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardAvatar: MaterialCardView = itemView.findViewById(R.id.cardAvatar)
        val ivContactAvatar: ImageView = itemView.findViewById(R.id.ivContactAvatar)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvUserId: TextView = itemView.findViewById(R.id.tvUserId)
        val tvLogin: TextView = itemView.findViewById(R.id.tvLogin)
        val tvLastPreview: TextView = itemView.findViewById(R.id.tvLastPreview)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val viewUnreadDot: View = itemView.findViewById(R.id.viewUnreadDot)
        val btnContactMenu: ImageButton = itemView.findViewById(R.id.btnContactMenu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
        return ContactViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Holders are recycled, so every branch sets text, colour and visibility; a value left unset
     * would show the previous contact's data.
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val user = items[position]
        // The colour depends only on the id, so a contact keeps the same colour across binds and
        // list updates.
        holder.cardAvatar.setCardBackgroundColor(pickAvatarColor(holder.itemView.context, user.id))
        val url = AvatarUrlHelper.url(user.id, user.avatar_revision)
        if (url != null) {
            val imageView = holder.ivContactAvatar
            val loader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(url)
                .target(imageView)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .build()
            // The load runs asynchronously into imageView, with the launcher icon shown while it
            // loads and if it fails.
            loader.enqueue(request)
        } else {
            // Reset explicitly, because a recycled view would otherwise keep the previous
            // contact's avatar, or get it later from that contact's load still in flight.
            holder.ivContactAvatar.dispose()
            holder.ivContactAvatar.setImageResource(R.mipmap.ic_launcher)
        }
        holder.tvName.text = user.name
        holder.tvUserId.text = UserIdFormatter.formatDisplayId(user.id)
        holder.tvLogin.text = holder.itemView.context.getString(R.string.user_login_at, user.login)

        // A null or whitespace-only preview counts as empty and hides the line.
        val preview = user.last_message_preview?.trim().orEmpty()
        if (preview.isNotEmpty()) {
            val timeLabel = formatRelativeTime(user.last_message_at)
            holder.tvLastPreview.text =
                if (timeLabel.isNotEmpty()) "$preview · $timeLabel" else preview
            holder.tvLastPreview.visibility = View.VISIBLE
        } else {
            holder.tvLastPreview.text = ""
            holder.tvLastPreview.visibility = View.GONE
        }

        val presenceCtx = holder.itemView.context
        if (user.is_online) {
            holder.tvStatus.text = presenceCtx.getString(R.string.status_online)
            holder.tvStatus.setTextColor(
                ContextCompat.getColor(presenceCtx, R.color.hacker_matrix),
            )
        } else {
            holder.tvStatus.text = lastSeenText(user.last_seen)
            holder.tvStatus.setTextColor(
                ContextCompat.getColor(presenceCtx, R.color.hacker_text_secondary),
            )
        }

        holder.viewUnreadDot.visibility =
            if (user.has_unread) View.VISIBLE else View.GONE

        // Both listeners capture the user from this bind, and the next bind of the holder replaces
        // them.
        holder.itemView.setOnClickListener { onOpenChat(user) }
        holder.btnContactMenu.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            popup.menuInflater.inflate(R.menu.menu_contact_item, popup.menu)
            // Returning true marks the click as handled; ids other than the two actions return
            // false.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_remove_contact -> {
                        onRemoveContact(user)
                        true
                    }
                    R.id.action_block_user -> {
                        onBlockContact(user)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }
    }

    fun updateData(newItems: List<UserDto>) {
        val oldItems = items
        // The callback reads oldItems, captured before items is reassigned, so the diff compares
        // the displayed list against the new one.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int) = oldItems[oldPos].id == newItems[newPos].id
            // Rows with the same id are redrawn only when == on the two UserDto values is false.
            override fun areContentsTheSame(oldPos: Int, newPos: Int) = oldItems[oldPos] == newItems[newPos]
        })
        // items must be swapped before dispatch, because the notifications make RecyclerView
        // re-query getItemCount and rebind against the new list.
        items = newItems
        diffResult.dispatchUpdatesTo(this)
    }

    private fun formatRelativeTime(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            // The first 19 characters cover date and seconds, so fractions and zone suffixes are
            // dropped. Replacing a space with 'T' lets a space-separated timestamp parse as well.
            val normalized = iso.take(19).replace(' ', 'T')
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = sdf.parse(normalized) ?: return ""
            // With minute resolution, an event 90 seconds ago reads as one minute ago rather than
            // in seconds.
            DateUtils.getRelativeTimeSpanString(
                date.time,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
            ).toString()
        } catch (_: Exception) {
            ""
        }
    }

    private fun pickAvatarColor(context: Context, userId: Int): Int {
        val colors = intArrayOf(
            R.color.hacker_avatar_1,
            R.color.hacker_avatar_2,
            R.color.hacker_avatar_3,
            R.color.hacker_avatar_4,
            R.color.hacker_avatar_5,
            R.color.hacker_avatar_6,
            R.color.hacker_avatar_7,
            R.color.hacker_avatar_8,
        )
        // The index cycles through the eight colours; user id 13 gives 13 % 8 = 5, the sixth
        // colour.
        val index = abs(userId) % colors.size
        return ContextCompat.getColor(context, colors[index])
    }

    /**
     * Null, blank or 'T'-less input, or fewer than five characters after 'T', yields the offline
     * label.
     */
    private fun lastSeenText(lastSeen: String?): String {
        val raw = (lastSeen ?: "").trim()
        if (raw.isEmpty()) return "оффлайн"
        // Shows the HH:MM part that follows 'T', turned from UTC into local time
        val date = raw.indexOf('T').takeIf { it != -1 }?.let { tIdx ->
            if (raw.length >= tIdx + 6) {
                val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // If parsing fails, the raw five characters after 'T' are shown unconverted, still
                // in UTC.
                runCatching { SimpleDateFormat("HH:mm", Locale.US).format(utc.parse(raw.take(tIdx + 6))!!) }
                    .getOrDefault(raw.substring(tIdx + 1, tIdx + 6))
            } else null
        }
        return if (date != null) "был(а) $date" else "оффлайн"
    }
}
