/*
 * Sets the contacts page's banner text from the app's version name. It then hands the page's user
 * label, contact list, status area, spinner and empty-state text to ContactsActivity through
 * bindContactsHomeViews, and the activity fills in their content. If the fragment is hosted by any
 * other activity, only the banner is set.
 */
package com.example.simplemessenger.ui

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.R
import com.example.simplemessenger.util.AppVersionInfo

class ContactsHomeFragment : Fragment(R.layout.fragment_contacts_home) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val version = AppVersionInfo.current(requireContext())
        view.findViewById<TextView>(R.id.tvContactsBanner).text =
            getString(R.string.ui_banner_node_contacts, version.versionName)
        val host = activity as? ContactsActivity ?: return
        host.bindContactsHomeViews(
            view.findViewById<TextView>(R.id.tvCurrentUser),
            view.findViewById<RecyclerView>(R.id.rvContacts),
            view.findViewById<View>(R.id.contactsStatusWrap),
            view.findViewById<ProgressBar>(R.id.pbContactsLoading),
            view.findViewById<TextView>(R.id.tvContactsEmpty)
        )
    }
}
