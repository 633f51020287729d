/*
 * Shows a short network-error toast unless the activity is already finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

internal fun ContactsActivity.addContactNetworkError() {
    if (isFinishing) return
    Toast.makeText(
        this,
        "Ошибка сети или обновите сервер",
        Toast.LENGTH_SHORT
    ).show()
}
