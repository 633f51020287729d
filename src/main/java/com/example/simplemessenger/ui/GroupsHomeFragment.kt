/*
 * Shows the signed-in user's groups and pending group invites, and lets the user create a group,
 * join one by code, or accept or decline an invite. The user id comes from the hosting activity's
 * intent, and every use case gets it. Two flows feed the two lists for as long as the view lives,
 * and each resume starts a sync. Actions change nothing on screen themselves: they only report
 * failure with a toast and leave any list change to the flows. The top-level promptText builds the
 * one-field dialog that the create and join buttons open.
 */
package com.example.simplemessenger.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.domain.GroupInvite
import com.example.simplemessenger.domain.GroupPreview
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Страница 1 хаба: группы пользователя и приглашения в группы; создание и вступление по коду. */
class GroupsHomeFragment : Fragment(R.layout.fragment_groups_home) {

    /**
     * Read through the app singleton on every access; the fragment keeps no reference of its own.
     */
    private val appContainer get() = SimpleMessengerApp.instance.appContainer

    /**
     * The hub gets no user id for this page; ContactsActivity's own "user_id" extra is the signed-in
     * user.
     */
    private var currentUserId: Int = -1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read before the observers start, so both flows and every action use the same id; a
        // missing extra leaves -1, which is passed on as is.
        currentUserId = requireActivity().intent.getIntExtra("user_id", -1)

        val groupsAdapter = RowsAdapter<GroupPreview>(R.layout.item_group_preview) { row, g ->
            row.findViewById<TextView>(R.id.tvGroupName).text = g.name
            val count = getString(R.string.groups_members_count_fmt, g.memberCount)
            // Only the exact role "owner" adds the owner label to the member count; any other role
            // shows just the count.
            row.findViewById<TextView>(R.id.tvGroupMeta).text = if (g.myRole == "owner")
                getString(R.string.groups_preview_meta_fmt, count, getString(R.string.groups_owner_label))
            else
                count
            // A null preview shows the placeholder string instead of an empty line.
            row.findViewById<TextView>(R.id.tvGroupPreview).text = g.lastMessagePreview ?: getString(R.string.groups_preview_empty)
            row.setOnClickListener { openGroup(g) }
        }
        val invitesAdapter = RowsAdapter<GroupInvite>(R.layout.item_group_invite) { row, inv ->
            row.findViewById<TextView>(R.id.tvInviteTitle).text = inv.groupName
            row.findViewById<TextView>(R.id.tvInviteBody).text =
                getString(R.string.groups_invite_body_fmt, inv.inviterName ?: "#${inv.inviterId}")
            // The literal "accept" or "decline" goes to the respond use case.
            row.findViewById<View>(R.id.btnInviteAccept).setOnClickListener { respond(inv, "accept") }
            row.findViewById<View>(R.id.btnInviteDecline).setOnClickListener { respond(inv, "decline") }
        }
        val tvGroupsEmpty = view.findViewById<TextView>(R.id.tvGroupsEmpty)
        val tvInvitesEmpty = view.findViewById<TextView>(R.id.tvInvitesEmpty)
        // Each list gets its own LinearLayoutManager, because one layout manager cannot be
        // attached to two RecyclerViews.
        view.findViewById<RecyclerView>(R.id.rvGroups).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = groupsAdapter
        }
        view.findViewById<RecyclerView>(R.id.rvGroupInvites).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = invitesAdapter
        }
        view.findViewById<View>(R.id.btnCreateGroup).setOnClickListener {
            promptText(requireContext(), R.string.wip_group_create, R.string.groups_create_name_hint, InputType.TYPE_CLASS_TEXT) { createGroup(it) }
        }
        view.findViewById<View>(R.id.btnJoinGroup).setOnClickListener {
            promptText(requireContext(), R.string.wip_group_join, R.string.groups_join_code_hint, InputType.TYPE_CLASS_TEXT) { joinGroup(it) }
        }

        // The lists follow Room; syncs and realtime events write there.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collected in the view's lifecycle scope, so collection stops with the view and the
            // captured adapters and TextViews are not touched after it is destroyed.
            appContainer.observeGroupsUseCase(currentUserId).collect {
                groupsAdapter.items = it
                tvGroupsEmpty.isVisible = it.isEmpty()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            appContainer.observeGroupInvitesUseCase(currentUserId).collect {
                invitesAdapter.items = it
                tvInvitesEmpty.isVisible = it.isEmpty()
            }
        }
    }

    /** The pager resumes only the page on screen, so the lists are synced whenever the page is shown. */
    override fun onResume() {
        super.onResume()
        // Copied into a local so the coroutine uses the id as it was at resume.
        val uid = currentUserId
        // The invite sync still runs when the group sync throws, because each call has its own
        // runCatching; errors are dropped without a message.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching { appContainer.syncGroupsUseCase(uid) }
            runCatching { appContainer.syncGroupInvitesUseCase(uid) }
        }
    }

    private fun openGroup(g: GroupPreview) {
        startActivity(
            Intent(requireContext(), GroupChatActivity::class.java)
                .putExtra("group_id", g.id)
                .putExtra("group_name", g.name)
        )
    }

    private fun createGroup(name: String) {
        if (name.isBlank()) return toast(R.string.groups_create_name_invalid)
        // A non-null result counts as success; the new group reaches the list through the observed
        // flow, not through this call.
        runAction(R.string.groups_action_failed) { appContainer.createGroupUseCase(currentUserId, name) != null }
    }

    /** A code the server does not know gives no group, reported like a malformed one. */
    private fun joinGroup(code: String) {
        if (code.isBlank()) return toast(R.string.groups_join_code_invalid)
        // A blank code and a rejected code show the same invalid-code toast.
        runAction(R.string.groups_join_code_invalid) { appContainer.joinGroupByCodeUseCase(currentUserId, code) != null }
    }

    private fun respond(invite: GroupInvite, action: String) {
        // This use case already returns a Boolean, so no null check is needed.
        runAction(R.string.groups_action_failed) { appContainer.respondGroupInviteUseCase(currentUserId, invite.inviteId, action) }
    }

    /** Runs [action] off the main thread; a false result or an exception shows [failedText]. */
    private fun runAction(failedText: Int, action: suspend () -> Boolean) {
        // Bound to the view lifecycle: if the view is destroyed before the action finishes, the
        // coroutine is cancelled and no toast appears.
        viewLifecycleOwner.lifecycleScope.launch {
            // getOrDefault(false) turns any exception into a failure, so the caller sees a single
            // false path.
            val ok = withContext(Dispatchers.IO) { runCatching { action() }.getOrDefault(false) }
            if (!ok) toast(failedText)
        }
    }

    private fun toast(text: Int) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Generic single-layout adapter; the bind lambda does every view lookup and sets every
     * listener for a row.
     */
    private class RowsAdapter<T>(
        private val layout: Int,
        private val bind: (View, T) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<T> = emptyList()
            set(value) {
                // Each assignment replaces the whole list and redraws every row, with no diffing.
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, items[position])
    }
}

/** A dialog with one text field; [onOk] gets the trimmed text. Used by the groups page and the group details. */
internal fun promptText(context: Context, title: Int, hint: Int, inputType: Int, onOk: (String) -> Unit) {
    // Built in code rather than from a layout, with the caller's hint and input type.
    val input = EditText(context).apply {
        setHint(hint)
        this.inputType = inputType
    }
    // onOk runs only on OK, and the text is trimmed, so whitespace alone arrives as an empty
    // string that callers must reject; Cancel closes with no callback.
    MaterialAlertDialogBuilder(context)
        .setTitle(title)
        .setView(input)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok) { _, _ -> onOk(input.text.toString().trim()) }
        .show()
}
