/*
 * Confirms a contact removal with a toast and reloads the contacts list, both skipped once the
 * activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal class ShowRemoveResult(
    private val activity: ContactsActivity
) {
    fun run() {
        if (!activity.isFinishing) {
            Toast.makeText(activity, R.string.contact_removed, Toast.LENGTH_SHORT).show()
            activity.refreshContactsList()
        }
    }
}
