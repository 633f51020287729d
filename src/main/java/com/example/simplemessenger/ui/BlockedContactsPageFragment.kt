/*
 * Shows the users that the current account has blocked and lets each one be unblocked. Blocked ids
 * come from the local BlockedUsersStore. They are matched against the user list from the API,
 * sorted by name, and handed to an adapter that diffs them against the rows already shown.
 * Unblocking calls the server, adds the user back as a contact, updates both local stores and
 * reloads the list. The user id must arrive through newInstance; without a positive id no views
 * are set up and nothing loads.
 */
package com.example.simplemessenger.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.data.AddContactRequest
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.BlockedUsersStore
import com.example.simplemessenger.data.ContactIdsStore
import com.example.simplemessenger.data.UserDto
import com.example.simplemessenger.data.UserIdFormatter
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class BlockedContactsPageFragment : Fragment(R.layout.fragment_blocked_contacts_page) {

    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var listAdapter: BlockedListAdapter
    /**
     * -1 means no valid user. Checks against this value keep later calls away from the lateinit
     * views, which stay unset in that case.
     */
    private var currentUserId: Int = -1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentUserId = arguments?.getInt(ARG_USER_ID, -1) ?: -1
        // Returning here leaves rv, tvEmpty and listAdapter uninitialized, so every later path
        // must be guarded by a positive id.
        if (currentUserId <= 0) return

        rv = view.findViewById(R.id.rvBlocked)
        tvEmpty = view.findViewById(R.id.tvBlockedEmpty)
        listAdapter = BlockedListAdapter { unblockUser(it) }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = listAdapter
        refreshList()
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the page returns to the foreground. On first show this follows the
        // load already started in onViewCreated.
        if (currentUserId > 0) refreshList()
    }

    private fun refreshList() {
        // Context and id are captured on the main thread before switching to IO, so the background
        // work does not call requireContext.
        val ctx = requireContext()
        val uid = currentUserId
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val ids = BlockedUsersStore.load(ctx, uid)
            if (ids.isEmpty()) {
                withContext(Dispatchers.Main) {
                    // Skips the UI update if the fragment's view no longer exists.
                    if (view == null) return@withContext
                    listAdapter.submit(emptyList())
                    tvEmpty.visibility = View.VISIBLE
                }
                return@launch
            }
            try {
                val all = ApiClient.api.getUsers(uid)
                // Keeps the order of the stored ids and drops ids the server did not return. For
                // example, stored [5, 9] with server users 5 and 7 yields only user 5.
                val matched = ids.mapNotNull { bid -> all.find { it.id == bid } }
                withContext(Dispatchers.Main) {
                    if (view == null) return@withContext
                    val sorted = matched.sortedBy { it.name.lowercase() }
                    listAdapter.submit(sorted)
                    tvEmpty.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A 401 is handed to the host ContactsActivity for session-expiry handling instead
                // of showing a toast. With any other host, nothing is shown.
                if (e is HttpException && e.code() == 401) {
                    withContext(Dispatchers.Main) {
                        (activity as? ContactsActivity)?.sessionExpiredFromChild()
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    if (view == null) return@withContext
                    Toast.makeText(requireContext(), "Ошибка сети", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun unblockUser(user: UserDto) {
        val ctx = requireContext()
        val uid = currentUserId
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Unblocking also puts the user back into the contact list
                ApiClient.api.unblockUser(user.id)
                // Only the addContact response decides success. If unblockUser throws, addContact
                // is never called and the catch shows the network toast.
                val resp = ApiClient.api.addContact(AddContactRequest(user.id))
                withContext(Dispatchers.Main) {
                    if (view == null) return@withContext
                    if (resp.success) {
                        // Local stores change only after the server reports success, so they
                        // follow the server's state.
                        BlockedUsersStore.remove(ctx, uid, user.id)
                        ContactIdsStore.add(ctx, uid, user.id)
                        Toast.makeText(ctx, R.string.user_unblocked, Toast.LENGTH_SHORT).show()
                        refreshList()
                    } else {
                        Toast.makeText(
                            ctx,
                            resp.error ?: "Не удалось разблокировать",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    if (view == null) return@withContext
                    Toast.makeText(requireContext(), "Ошибка сети", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private class BlockedListAdapter(
        private val onUnblock: (UserDto) -> Unit
    ) : RecyclerView.Adapter<BlockedListAdapter.VH>() {
        private val data = mutableListOf<UserDto>()

        fun submit(newList: List<UserDto>) {
            // Takes a snapshot so the diff callback reads a fixed old list, independent of the
            // data list that is replaced below.
            val old = ArrayList(data)
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = old.size
                override fun getNewListSize() = newList.size
                // Rows are matched by user id. Whether a matched row is redrawn is decided by
                // UserDto equality.
                override fun areItemsTheSame(oldPos: Int, newPos: Int) = old[oldPos].id == newList[newPos].id
                override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos] == newList[newPos]
            })
            data.clear()
            data.addAll(newList)
            // Updates are dispatched only after data holds the new list, so item counts match what
            // the adapter reports.
            diff.dispatchUpdatesTo(this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_blocked_contact, parent, false)
            return VH(v)
        }

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val u = data[position]
            holder.name.text = u.name
            holder.idTv.text = UserIdFormatter.formatDisplayId(u.id)
            // The click listener captures the user bound at this position, so unblock acts on that
            // row's user.
            holder.btn.setOnClickListener { onUnblock(u) }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tvBlockedName)
            val idTv: TextView = v.findViewById(R.id.tvBlockedId)
            val btn: MaterialButton = v.findViewById(R.id.btnUnblock)
        }
    }

    companion object {
        private const val ARG_USER_ID = "user_id"

        /**
         * The id is stored in the arguments bundle, which lets it survive fragment recreation and
         * be read back in onViewCreated.
         */
        fun newInstance(userId: Int) = BlockedContactsPageFragment().apply {
            arguments = Bundle().apply { putInt(ARG_USER_ID, userId) }
        }
    }
}
