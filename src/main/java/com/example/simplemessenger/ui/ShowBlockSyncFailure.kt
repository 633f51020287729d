/*
 * Shows the generic block-sync failure toast, skipped when the activity is already finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R

internal class ShowBlockSyncFailure(
    private val activity: ContactsActivity
) {
    fun run() {
        if (!activity.isFinishing) {
            Toast.makeText(activity, R.string.block_sync_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
