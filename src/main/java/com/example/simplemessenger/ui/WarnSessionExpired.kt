/*
 * Forces a re-login with a session-expired message unless the activity is finishing.
 */
package com.example.simplemessenger.ui

private fun ContactsActivity.warnSessionExpired() {
    if (!isFinishing) {
        forceRelogin("Сессия истекла, войдите снова")
    }
}
