/*
 * Lists inbox notification entries for the user stored in the "jambo" preferences, marks all of
 * them read whenever the screen pauses, and opens a target screen for the tapped entry. On create,
 * a one-time bootstrap use case runs on IO first; then the entry flow is collected only while the
 * screen is started. A toolbar item clears all entries, and the list empties through the same
 * flow. The tap target depends on the entry kind: group chat, the contacts hub's groups page, or a
 * one-to-one chat.
 */
package com.example.simplemessenger.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.domain.InboxNotificationEntry
import com.example.simplemessenger.security.AppLockManager
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Центр уведомлений: записи, которые принесли push и realtime, новые сверху, непрочитанные с
 * отметкой. Уходя с экрана, всё отмечается прочитанным; нажатие открывает чат, группу или страницу
 * групп (приглашение).
 */
class NotificationsActivity : AppCompatActivity() {

    /**
     * Looked up through the app singleton each time.
     */
    private val appContainer get() = SimpleMessengerApp.instance.appContainer
    private var currentUserId = -1
    private var currentUserName = ""
    private lateinit var adapter: InboxAdapter
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        // The id and name come from stored preferences, not the intent: a missing id gives -1 and
        // a missing name gives "".
        val prefs = getSharedPreferences("jambo", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("user_id", -1)
        currentUserName = prefs.getString("user_name", "").orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarNotifications)
        toolbar.setNavigationOnClickListener { finish() }
        // The menu item is added in code; clearing runs on IO, the list then empties through the
        // observed flow, and returning true consumes the click.
        toolbar.menu.add(R.string.notification_center_clear_all).setOnMenuItemClickListener {
            lifecycleScope.launch(Dispatchers.IO) { appContainer.clearInboxNotificationsUseCase(currentUserId) }
            true
        }
        tvEmpty = findViewById(R.id.tvNotificationsEmpty)
        adapter = InboxAdapter { open(it) }
        findViewById<RecyclerView>(R.id.rvNotifications).apply {
            layoutManager = LinearLayoutManager(this@NotificationsActivity)
            adapter = this@NotificationsActivity.adapter
        }

        // The bootstrap runs once per onCreate; repeatOnLifecycle then restarts collection on each
        // start and stops it on each stop.
        lifecycleScope.launch {
            // Entries kept by an older version (prefs) are imported once, before the list shows.
            withContext(Dispatchers.IO) { appContainer.bootstrapInboxNotificationsUseCase(currentUserId) }
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                appContainer.observeInboxNotificationsUseCase(currentUserId).collect { entries ->
                    adapter.submit(entries)
                    // The empty text shows only when the latest emission has no entries.
                    tvEmpty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, including returns from the background.
        AppLockManager.ensureUnlocked(this)
    }

    override fun onPause() {
        super.onPause()
        // What was on screen counts as seen; the app scope finishes it even when the screen closes.
        val owner = currentUserId
        // onPause also runs when a tap opens another screen, so opening an entry marks everything
        // read too.
        SimpleMessengerApp.instance.applicationScope.launch {
            appContainer.markAllInboxNotificationsReadUseCase(owner)
        }
    }

    private fun open(entry: InboxNotificationEntry) {
        // "group_message" opens the group chat and "group_invite" opens the contacts hub; any
        // other kind, unknown ones included, opens a one-to-one chat.
        val target = when (entry.kind) {
            "group_message" -> Intent(this, GroupChatActivity::class.java).apply {
                // A null group id is sent as -1.
                putExtra("group_id", entry.targetGroupId ?: -1)
                putExtra("group_name", entry.title)
            }
            "group_invite" -> Intent(this, ContactsActivity::class.java).apply {
                // An existing ContactsActivity in the task is brought forward with the activities
                // above it cleared, and SINGLE_TOP hands it this intent instead of recreating it.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("user_id", currentUserId)
                putExtra("user_name", currentUserName)
                // Page index 1 is the groups page of the hub.
                putExtra(ContactsActivity.EXTRA_HUB_PAGE, 1)
            }
            else -> Intent(this, ChatActivity::class.java).apply {
                // The one-to-one chat expects differently named keys than the group chat: current_
                // and target_ prefixes.
                putExtra("current_user_id", currentUserId)
                putExtra("current_user_name", currentUserName)
                putExtra("target_user_id", entry.fromUserId)
                putExtra("target_user_name", entry.fromName)
            }
        }
        startActivity(target)
    }

    private class InboxAdapter(
        private val onOpen: (InboxNotificationEntry) -> Unit,
    ) : RecyclerView.Adapter<InboxAdapter.Holder>() {
        private var items: List<InboxNotificationEntry> = emptyList()
        /**
         * Shows day, month and 24-hour time with no year, in the default locale and time zone; the
         * formatter is used only from binding.
         */
        private val timeFormat = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tvInboxTitle)
            val tvBody: TextView = itemView.findViewById(R.id.tvInboxBody)
            val tvTime: TextView = itemView.findViewById(R.id.tvInboxTime)
            val viewUnread: View = itemView.findViewById(R.id.viewInboxUnread)
        }

        /**
         * Replaces the list and redraws every row.
         */
        fun submit(list: List<InboxNotificationEntry>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_notification, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val entry = items[position]
            holder.tvTitle.text = entry.title
            holder.tvBody.text = entry.body
            holder.tvTime.text = timeFormat.format(Date(entry.createdAtMs))
            // Read entries hide the unread marker; unread entries show it.
            holder.viewUnread.visibility = if (entry.read) View.GONE else View.VISIBLE
            // Set on every bind, so a recycled row opens its current entry, not an earlier one.
            holder.itemView.setOnClickListener { onOpen(entry) }
        }
    }
}
