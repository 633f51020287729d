/*
 * Runs on the main thread after a ban attempt: shows a failure toast only if it failed, then
 * reloads group details either way.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.R

/**
 * Коллбэк после переключения на `Dispatchers.Main`.
 */
internal class ShowBanGroupMemberResult(
    private val ok: Boolean,
    private val activity: GroupDetailsActivity
) {

    fun run() {
        if (!ok) {
            Toast.makeText(activity, R.string.groups_action_failed, Toast.LENGTH_SHORT).show()
        }
        activity.refreshDetail()
    }

}
