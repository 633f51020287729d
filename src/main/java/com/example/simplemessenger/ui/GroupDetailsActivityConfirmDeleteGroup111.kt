package com.example.simplemessenger.ui

import android.content.Intent
import android.widget.Toast

import com.example.simplemessenger.R

/**
 * Коллбэк после `Dispatchers.Main`.
 */
internal class GroupDetailsActivityConfirmDeleteGroup111(
    private val inner: Boolean,
    private val inner2: GroupDetailsActivity
) {

    fun invokeSuspend() {
        if (!inner) {
            Toast.makeText(inner2, R.string.groups_action_failed, Toast.LENGTH_SHORT).show()
            // On failure the activity stays open and no result is set.
            return
        }
        // Возвращаем результат с id удалённой группы.
        inner2.setResult(
            7101,
            Intent().putExtra(
                "group_deleted_id",
                inner2.groupId
            )
        )
        // The result is set before finish so the caller receives code 7101 with the deleted group
        // id.
        inner2.finish()
    }

}
