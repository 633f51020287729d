/*
 * Forces a relogin with a session-expired message unless the activity is finishing.
 */
package com.example.simplemessenger.ui

internal fun ChatActivity.forceReloginIfActive() {
    if (isFinishing) return
    forceRelogin("Сессия истекла, войдите снова")
}
