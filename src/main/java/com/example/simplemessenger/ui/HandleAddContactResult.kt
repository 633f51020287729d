/*
 * Applies the server's add-contact response on the main thread. On success, the peer id is saved
 * to ContactIdsStore and to contactPeerIds, and the public key is uploaded in the background. The
 * user then gets a confirmation, the dialog closes and the list is refreshed. Otherwise an error
 * toast is shown.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ContactIdsStore
import com.example.simplemessenger.data.SimpleResponse
import com.example.simplemessenger.data.UserDto
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ContactsActivity.handleAddContactResult(
    resp: SimpleResponse,
    u: UserDto,
    dialog: BottomSheetDialog
) {
    // Skips toasts and dialog changes on a closing activity.
    if (isFinishing) return
    if (resp.success) {
        ContactIdsStore.add(this, currentUserId, u.id)
        contactPeerIds.add(u.id)
        // The key upload uses lifecycleScope on IO, so it does not delay the confirmation.
        lifecycleScope.launch(Dispatchers.IO) {
            uploadPublicKeyOnContactAdded()
        }
        Toast.makeText(this, R.string.contact_added, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
        refreshContactsList()
    } else {
        // On failure the dialog stays open, so the user can retry.
        Toast.makeText(this, messageForAddContactError(resp), Toast.LENGTH_SHORT).show()
    }
}
