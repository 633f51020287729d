package com.example.simplemessenger.ui

import com.example.simplemessenger.data.foundation.toUserDto

/**
 * Collects the current user's contacts, keeps the set of contact peer ids up to date
 * and, while the contacts home is bound, pushes the non-blocked contacts to the adapter.
 */
class ContactsObserver(private val activity: ContactsActivity) {

    suspend fun run() {
        activity.appContainer
            .observeContactsUseCase(activity.currentUserId)
            .collect { previews ->
                val users = previews.filterNot { it.isBlocked }.map { it.toUserDto() }
                // Peer ids are updated even when the home is unbound or finishing, so they stay
                // current off-screen.
                activity.contactPeerIds.clear()
                activity.contactPeerIds.addAll(users.map { it.id })
                // Skips only this emission; collection continues.
                if (!activity.contactsHomeBound || activity.isFinishing) return@collect
                activity.adapter.updateData(users)
                // Empty here means no contacts are left once blocked ones are removed.
                if (users.isEmpty()) {
                    activity.showContactsStatusEmpty()
                } else {
                    activity.hideContactsStatusOverlay()
                }
            }
    }
}
