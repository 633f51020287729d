/*
 * Sends an add-contact request for the chosen user and passes the response or any exception to
 * main-thread handlers.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.AddContactRequest
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.UserDto
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ContactsActivity.sendAddContact(
    u: UserDto,
    dialog: BottomSheetDialog
) {
    try {
        // A refused request does not throw; it reaches handleAddContactResult with success false.
        val resp = ApiClient.api.addContact(AddContactRequest(u.id))
        withContext(Dispatchers.Main) {
            handleAddContactResult(resp, u, dialog)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Network failures only show a toast and leave the dialog open.
        withContext(Dispatchers.Main) {
            addContactNetworkError()
        }
    }
}
