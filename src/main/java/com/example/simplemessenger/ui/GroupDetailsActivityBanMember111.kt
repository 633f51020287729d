package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.R

/**
 * Коллбэк после переключения на `Dispatchers.Main`.
 */
internal class GroupDetailsActivityBanMember111(
    private val inner: Boolean,
    private val inner2: GroupDetailsActivity
) {

    fun invokeSuspend() {
        if (!inner) {
            Toast.makeText(inner2, R.string.groups_action_failed, Toast.LENGTH_SHORT).show()
        }
        // Refresh runs after failure too, so the screen always re-reads the group.
        inner2.refreshDetail()
    }

}
