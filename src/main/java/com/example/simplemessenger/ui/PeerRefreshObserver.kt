/*
 * Turns each incoming-from-peer chat signal into a debounced contacts-list refresh. Removing the
 * pending runnable before reposting restarts the shared delay on every signal.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.SimpleMessengerApp

class PeerRefreshObserver(private val activity: ContactsActivity) {

    suspend fun run() {
        SimpleMessengerApp.instance.chatRefreshSignals.incomingFromPeer.collect {
            val h = activity.fcmContactsListRefreshHandler
            h.removeCallbacks(activity.fcmContactsListRefreshRunnable)
            h.postDelayed(activity.fcmContactsListRefreshRunnable, ContactsActivity.FCM_CONTACTS_REFRESH_DEBOUNCE_MS)
        }
    }
}
