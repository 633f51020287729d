/*
 * Runs the group management screen: it shows the group's name, code, mode and members. From here
 * the user can invite by id and, when allowed, mute everyone, mute or ban a member, or delete the
 * group. onCreate wires the views and listeners, hides the owner buttons, starts the member and
 * group-event observers and requests the first detail sync. The mute toggles run their use case on
 * IO under runCatching, so a thrown error counts as false, and pass the outcome to a done handler
 * on Main. The members adapter receives the owner flag with every list, and a change of that flag
 * rebinds all rows.
 */
package com.example.simplemessenger.ui

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.UserIdFormatter
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.domain.GroupDetail
import com.example.simplemessenger.domain.GroupMember
import com.example.simplemessenger.security.AppLockManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Детали группы (extras "group_id", "group_name"): название, код, режим, участники; приглашение по ID,
 * mute всех и участника, бан, удаление (владелец). Удаление отвечает результатом 7101 с "group_deleted_id".
 */
class GroupDetailsActivity : AppCompatActivity() {

    internal val appContainer: AppContainer by lazy(LazyThreadSafetyMode.NONE) {
        SimpleMessengerApp.instance.appContainer
    }

    /**
     * -1 when the extra or the stored session id is missing.
     */
    internal var groupId: Int = -1
    internal var currentUserId: Int = -1
    /**
     * Holds the last loaded detail; while it is null, the mute-all tap does nothing and the
     * members list treats the user as a non-owner.
     */
    internal var currentDetail: GroupDetail? = null

    internal lateinit var adapter: GroupMembersAdapter
    internal lateinit var tvName: TextView
    internal lateinit var tvCode: TextView
    internal lateinit var tvMode: TextView
    internal lateinit var btnMuteAll: Button
    private lateinit var btnDelete: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_details)
        // Sets up the API client before the syncs and actions below.
        ApiClient.initFromPrefs(this)

        groupId = intent.getIntExtra("group_id", -1)
        currentUserId = getSharedPreferences("jambo", MODE_PRIVATE).getInt("user_id", -1)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbarGroupDetails))
        // Falls back to the generic manage title when the screen is opened without a name.
        supportActionBar?.title = intent.getStringExtra("group_name") ?: getString(R.string.groups_manage_title)

        tvName = findViewById(R.id.tvGroupDetailsName)
        tvCode = findViewById(R.id.tvGroupDetailsCode)
        tvMode = findViewById(R.id.tvGroupDetailsMode)
        btnMuteAll = findViewById(R.id.btnGroupMuteAll)
        btnDelete = findViewById(R.id.btnDeleteGroup)
        // Row buttons call back into this activity for mute and ban.
        adapter = GroupMembersAdapter(::toggleMemberMute, ::confirmBan)
        findViewById<RecyclerView>(R.id.rvGroupMembers).apply {
            layoutManager = LinearLayoutManager(this@GroupDetailsActivity)
            adapter = this@GroupDetailsActivity.adapter
        }
        // Owner buttons start hidden until renderOwnerControls is called with true.
        renderOwnerControls(false)

        btnMuteAll.setOnClickListener { toggleMuteAll() }
        findViewById<View>(R.id.btnInviteGroupMember).setOnClickListener {
            promptText(this, R.string.groups_invite_by_id, R.string.groups_invite_by_id, InputType.TYPE_CLASS_TEXT) { raw ->
                val userId = UserIdFormatter.parseSearchInput(raw)
                // A null from parseSearchInput means the text is not a valid user id, so the
                // invite is skipped with a toast.
                if (userId == null) {
                    Toast.makeText(this, R.string.invalid_id, Toast.LENGTH_SHORT).show()
                } else {
                    // The invite call runs on IO, off the dialog callback's main thread.
                    lifecycleScope.launch(Dispatchers.IO) { inviteUser(userId) }
                }
            }
        }
        btnDelete.setOnClickListener {
            // Deletion asks for confirmation first; DeleteGroupJob then deletes on IO and finishes
            // or shows a toast on Main.
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.groups_delete)
                .setMessage(R.string.groups_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.groups_delete) { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) { DeleteGroupJob(this@GroupDetailsActivity).execute() }
                }
                .show()
        }

        // Each observer collects until the lifecycle scope is cancelled, so each needs its own
        // coroutine.
        lifecycleScope.launch { GroupDetailsMembersObserver(this@GroupDetailsActivity).execute() }
        lifecycleScope.launch { GroupDetailsEventsObserver(this@GroupDetailsActivity).execute() }
        // Loads the detail once at start; later reloads come from group events that match this id.
        refreshDetail()
    }

    override fun onResume() {
        super.onResume()
        AppLockManager.ensureUnlocked(this)
    }

    /** Syncs the group's detail off the main thread and shows it (or handles its absence) on Main. */
    fun refreshDetail() {
        lifecycleScope.launch {
            // A failure gives null, which is passed on to showDetail as is.
            val detail = withContext(Dispatchers.IO) {
                runCatching { appContainer.syncGroupDetailUseCase(currentUserId, groupId) }.getOrNull()
            }
            showDetail(detail)
        }
    }

    /** Mute-all and delete belong to the owner; any active member may invite. */
    fun renderOwnerControls(isOwner: Boolean) {
        btnMuteAll.isVisible = isOwner
        btnDelete.isVisible = isOwner
    }

    private fun toggleMuteAll() {
        // Without a loaded detail, the tap is ignored.
        val group = currentDetail?.group ?: return
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // Passes the current allCanWrite value as is; any exception counts as false.
                runCatching { appContainer.setGroupMuteAllUseCase(groupId, group.allCanWrite) }.getOrDefault(false)
            }
            toggleMuteAllDone(ok)
        }
    }

    private fun toggleMemberMute(member: GroupMember) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // Passes the member's current canWrite value as is; any exception counts as false.
                runCatching { appContainer.setGroupMemberMutedUseCase(groupId, member.userId, member.canWrite) }.getOrDefault(false)
            }
            toggleMemberMuteDone(ok)
        }
    }

    private fun confirmBan(member: GroupMember) {
        // Title falls back from name to login to the id, shown as #42 for user 42.
        MaterialAlertDialogBuilder(this)
            .setTitle(member.name ?: member.login ?: "#${member.userId}")
            .setMessage(R.string.groups_member_ban_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.groups_member_ban) { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) { BanGroupMemberJob(this@GroupDetailsActivity, member).execute() }
            }
            .show()
    }

    /** Members with their state; the owner gets mute and ban on every other member not yet banned. */
    class GroupMembersAdapter(
        private val onToggleMute: (GroupMember) -> Unit,
        private val onBan: (GroupMember) -> Unit,
    ) : RecyclerView.Adapter<GroupMembersAdapter.VH>() {
        private val items = ArrayList<GroupMember>()
        /**
         * Whether the viewer owns the group; it decides which rows show mute and ban.
         */
        private var isOwner = false

        fun submit(members: List<GroupMember>, isOwner: Boolean) {
            // The old items are copied before they are cleared, so the diff compares the previous
            // list with the new one.
            val diff = DiffUtil.calculateDiff(GroupMemberDiffCallback(ArrayList(items), members))
            items.clear()
            items.addAll(members)
            // A changed owner flag affects the actions on every row, so the diff is dropped and
            // all rows rebind.
            if (this.isOwner != isOwner) {
                this.isOwner = isOwner
                notifyDataSetChanged()
            } else {
                diff.dispatchUpdatesTo(this)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_group_member, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val m = items[position]
            val ctx = holder.itemView.context
            holder.name.text = m.name ?: m.login ?: "#${m.userId}"
            // Any status other than active or pending, including an unknown value, shows the
            // banned label.
            val state = when (m.status) {
                "active" -> R.string.groups_member_active
                "pending" -> R.string.groups_member_pending
                else -> R.string.groups_member_banned
            }
            // The owner label replaces the status. Example: an owner who can write shows the owner
            // label and the can-write label joined by " · ".
            holder.meta.text = listOf(
                ctx.getString(if (m.isOwner) R.string.groups_owner_label else state),
                ctx.getString(if (m.canWrite) R.string.groups_can_write else R.string.groups_cannot_write),
            ).joinToString(" · ")
            // Actions show only when the viewer is the owner, and never on the owner's row or on a
            // banned member.
            holder.actions.isVisible = isOwner && !m.isOwner && m.status != "banned"
            // The button offers the opposite of the current state: mute while the member can
            // write, unmute otherwise.
            holder.mute.setText(if (m.canWrite) R.string.groups_member_mute else R.string.groups_member_unmute)
            // Listeners are set again on every bind, so a recycled row acts on its current member.
            holder.mute.setOnClickListener { onToggleMute(m) }
            holder.ban.setOnClickListener { onBan(m) }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tvGroupMemberName)
            val meta: TextView = v.findViewById(R.id.tvGroupMemberMeta)
            val actions: View = v.findViewById(R.id.groupMemberActions)
            val mute: Button = v.findViewById(R.id.btnToggleGroupMemberMute)
            val ban: View = v.findViewById(R.id.btnBanGroupMember)
        }
    }
}
