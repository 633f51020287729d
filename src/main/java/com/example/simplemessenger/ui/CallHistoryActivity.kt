/*
 * Shows the signed-in user's call history as a list that follows an observed flow from the app
 * container, while a one-off background sync asks for a fresh copy. The latest emission is kept in
 * entries, and every emission or change of the checked filter button goes through showEntries,
 * which filters the list, hands it to the private adapter and toggles the empty-state text.
 * Tapping a row opens ChatActivity with the extras that screen reads. The toolbar's clear action
 * calls the clear use case on IO and shows a readable error only when it fails.
 */
package com.example.simplemessenger.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.NetworkErrorMessages
import com.example.simplemessenger.domain.CallHistoryEntry
import com.example.simplemessenger.security.AppLockManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * История звонков владельца сессии: копия с сервера в Room, фильтры «все / пропущенные / видео»,
 * очистка, а по нажатию — чат с собеседником.
 */
class CallHistoryActivity : AppCompatActivity() {

    private val appContainer get() = SimpleMessengerApp.instance.appContainer
    /**
     * Read from shared preferences in onCreate; it stays -1 when no id was stored and is passed as
     * it is to the observe, sync and clear use cases and to the chat extras.
     */
    private var currentUserId = -1
    private var currentUserName = ""
    /**
     * The unfiltered list from the last flow emission, so switching filters re-filters in memory
     * and needs no reload.
     */
    private var entries: List<CallHistoryEntry> = emptyList()
    /**
     * Id of the checked toggle button; any id other than the missed or video buttons shows every
     * entry.
     */
    private var filterId = R.id.btnFilterAllCalls
    private lateinit var adapter: CallHistoryAdapter
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_history)
        val prefs = getSharedPreferences("jambo", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("user_id", -1)
        currentUserName = prefs.getString("user_name", "").orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarCallHistory)
        toolbar.setNavigationOnClickListener { finish() }
        // The clear item is added in code rather than from a menu resource; returning true marks
        // the click as handled.
        toolbar.menu.add(R.string.call_history_clear_all).setOnMenuItemClickListener {
            clearHistory()
            true
        }
        tvEmpty = findViewById(R.id.tvCallHistoryEmpty)
        adapter = CallHistoryAdapter { openChat(it) }
        findViewById<RecyclerView>(R.id.rvCallHistory).apply {
            layoutManager = LinearLayoutManager(this@CallHistoryActivity)
            adapter = this@CallHistoryActivity.adapter
        }
        // The listener also fires for the button being unchecked; only the checked event updates
        // filterId, so one switch causes one redraw.
        findViewById<MaterialButtonToggleGroup>(R.id.toggleCallHistoryFilter)
            .addOnButtonCheckedListener { _, id, checked ->
                if (checked) {
                    filterId = id
                    showEntries()
                }
            }

        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return, so the list picks up whatever
            // the store holds when the screen comes back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                appContainer.observeCallHistoryUseCase(currentUserId).collect {
                    entries = it
                    showEntries()
                }
            }
        }
        // The sync runs once per onCreate, not on every start, and its result reaches the screen
        // only through the observed flow.
        lifecycleScope.launch(Dispatchers.IO) {
            // A failed sync keeps the stored copy on screen.
            runCatching { appContainer.syncCallHistoryUseCase(currentUserId) }
        }
    }

    override fun onResume() {
        super.onResume()
        AppLockManager.ensureUnlocked(this)
    }

    private fun showEntries() {
        // Example: with three entries, one with outcome "missed" and two with isVideo set, the
        // missed filter shows one row and the video filter two; an empty result shows tvEmpty
        // instead of a blank list.
        val shown = when (filterId) {
            R.id.btnFilterMissedCalls -> entries.filter { it.outcome == "missed" }
            R.id.btnFilterVideoCalls -> entries.filter { it.isVideo }
            else -> entries
        }
        adapter.submit(shown)
        tvEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun clearHistory() {
        // Nothing is removed from the list here; on success the observed flow empties the screen,
        // and only a failure reaches the user.
        lifecycleScope.launch(Dispatchers.IO) {
            // The repository clears the local rows only after the server has cleared its copy.
            val error = try {
                appContainer.clearCallHistoryUseCase(currentUserId)
                null
            } catch (e: Exception) {
                // Every exception, not only network ones, is turned into a user message by
                // NetworkErrorMessages.
                NetworkErrorMessages.userMessage(e)
            }
            if (error != null) {
                // A toast must be shown on the main thread, hence the switch back from IO.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CallHistoryActivity, error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The extra keys match those ChatActivity reads; the name comes from peerName, so a blank
     * display name still gives the chat a title.
     */
    private fun openChat(entry: CallHistoryEntry) {
        startActivity(Intent(this, ChatActivity::class.java).apply {
            putExtra("current_user_id", currentUserId)
            putExtra("current_user_name", currentUserName)
            putExtra("target_user_id", entry.peerUserId)
            putExtra("target_user_name", peerName(this@CallHistoryActivity, entry))
        })
    }

    /**
     * Rebinds every row on each submit; a tap goes back to the activity through onOpenChat.
     */
    private class CallHistoryAdapter(
        private val onOpenChat: (CallHistoryEntry) -> Unit,
    ) : RecyclerView.Adapter<CallHistoryAdapter.Holder>() {
        private var items: List<CallHistoryEntry> = emptyList()
        /**
         * One formatter per adapter in the device locale, used only from onBindViewHolder on the
         * main thread.
         */
        private val timeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvPeer: TextView = itemView.findViewById(R.id.tvCallHistoryPeer)
            val tvMeta: TextView = itemView.findViewById(R.id.tvCallHistoryMeta)
            val tvTime: TextView = itemView.findViewById(R.id.tvCallHistoryTime)
            val tvDuration: TextView = itemView.findViewById(R.id.tvCallHistoryDuration)
            val tvOutcome: TextView = itemView.findViewById(R.id.tvCallHistoryOutcome)
        }

        fun submit(list: List<CallHistoryEntry>) {
            items = list
            // There is no diffing; the list is replaced whole on each filter change or emission
            // and every row is redrawn.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_call_history_entry, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val entry = items[position]
            val ctx = holder.itemView.context
            holder.tvPeer.text = peerName(ctx, entry)
            // Any direction other than "incoming" is shown as outgoing.
            val incoming = entry.direction == "incoming"
            // Example: an incoming video call picks call_history_incoming_video; an outgoing audio
            // call falls through to the last branch.
            holder.tvMeta.text = ctx.getString(
                when {
                    incoming && entry.isVideo -> R.string.call_history_incoming_video
                    incoming -> R.string.call_history_incoming_audio
                    entry.isVideo -> R.string.call_history_outgoing_video
                    else -> R.string.call_history_outgoing_audio
                }
            )
            holder.tvTime.text = timeFormat.format(Date(entry.startedAtMs))
            // Example: durationSeconds 125 gives the format the arguments 2 and 5, minutes and
            // remaining seconds.
            holder.tvDuration.text = ctx.getString(
                R.string.call_history_duration_fmt, entry.durationSeconds / 60, entry.durationSeconds % 60
            )
            // Known outcome codes map to localized strings; an unknown code is shown as the raw
            // value.
            holder.tvOutcome.text = when (entry.outcome) {
                "completed" -> ctx.getString(R.string.call_history_outcome_completed)
                "missed" -> ctx.getString(R.string.call_history_outcome_missed)
                "declined" -> ctx.getString(R.string.call_history_outcome_declined)
                "cancelled" -> ctx.getString(R.string.call_history_outcome_cancelled)
                "no_answer" -> ctx.getString(R.string.call_history_outcome_no_answer)
                "rejected" -> ctx.getString(R.string.call_history_outcome_rejected)
                "ended" -> ctx.getString(R.string.call_history_outcome_ended)
                else -> entry.outcome
            }
            // The listener is set on every bind so it captures the entry now at this position, not
            // one from a recycled row.
            holder.itemView.setOnClickListener { onOpenChat(entry) }
        }
    }

    private companion object {
        /**
         * A null or blank display name falls back to the formatted string built from the peer's
         * id, used both for the row and for the chat title.
         */
        fun peerName(context: Context, entry: CallHistoryEntry): String =
            entry.peerDisplayName?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.call_history_peer_fallback, entry.peerUserId)
    }
}
