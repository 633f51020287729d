/*
 * Watches the current user's missed-call count and ignores the emitted value. Each change only
 * reschedules the shared contacts-list refresh, so bursts collapse into one refresh.
 */
package com.example.simplemessenger.ui

class MissedCallCountObserver(private val activity: ContactsActivity) {

    suspend fun run() {
        // A non-positive id means there is no signed-in user to observe.
        if (activity.currentUserId <= 0) return

        activity.appContainer
            .observeMissedCallCountUseCase(activity.currentUserId)
            .collect {
                val h = activity.fcmContactsListRefreshHandler
                h.removeCallbacks(activity.fcmContactsListRefreshRunnable)
                h.postDelayed(activity.fcmContactsListRefreshRunnable, ContactsActivity.FCM_CONTACTS_REFRESH_DEBOUNCE_MS)
            }
    }
}
