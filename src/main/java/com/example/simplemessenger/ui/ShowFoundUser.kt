/*
 * Shows a user lookup result in the search card, or a not-found toast followed by a reset, and
 * writes the found user into the caller's ref so later code can read it.
 */
package com.example.simplemessenger.ui

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ContactIdsStore
import com.example.simplemessenger.data.UserDto
import com.example.simplemessenger.data.UserIdFormatter
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

internal fun ContactsActivity.showFoundUser(
    u: UserDto?,
    foundUser: Ref.ObjectRef<UserDto?>,
    tvResultName: TextView,
    tvResultLogin: TextView,
    tvResultId: TextView,
    btnAdd: MaterialButton,
    cardResult: MaterialCardView,
) {
    if (isFinishing) return
    // A null user counts as not found, so a toast is shown and the ref and card are handed to
    // resetFindUserResult.
    if (u == null) {
        Toast.makeText(this, R.string.user_not_found, Toast.LENGTH_SHORT).show()
        resetFindUserResult(foundUser, cardResult)
        return
    }
    foundUser.element = u
    tvResultName.text = u.name
    tvResultLogin.text = getString(R.string.user_login_at, u.login)
    tvResultId.text = UserIdFormatter.formatDisplayId(u.id)
    // Checks both the in-memory peer ids and the persisted ContactIdsStore for this account, so a
    // contact known to either one disables the add button.
    val alreadyInContacts =
        contactPeerIds.contains(u.id) || ContactIdsStore.contains(this, currentUserId, u.id)
    if (alreadyInContacts) {
        btnAdd.text = getString(R.string.already_in_contacts)
        btnAdd.isEnabled = false
    } else {
        btnAdd.text = getString(R.string.btn_add_contact)
        btnAdd.isEnabled = true
    }
    cardResult.visibility = View.VISIBLE
}
