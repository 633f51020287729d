package com.example.simplemessenger.ui

/**
 * Forces a new login with a session-expired message unless finishing.
 */
internal fun ContactsActivity.notifySessionExpired() {
    if (isFinishing) return
    forceRelogin("Сессия истекла, войдите снова")
}
