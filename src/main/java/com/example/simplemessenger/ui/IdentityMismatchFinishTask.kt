/*
 * Shows a long toast about a signal identity mismatch and finishes the activity, unless it is
 * already finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.R

class IdentityMismatchFinishTask(private val activity: CallActivity) {

    fun run() {
        if (!activity.isFinishing) {
            Toast.makeText(activity, R.string.call_signal_identity_mismatch, Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
