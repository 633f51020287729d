package com.example.simplemessenger.ui

/**
 * Shows the offline status only while the activity is running and contactsHomeBound is true.
 */
internal fun ContactsActivity.showOfflineStatusIfActive() {
    if (isFinishing || !contactsHomeBound) return
    showContactsStatusOffline()
}
