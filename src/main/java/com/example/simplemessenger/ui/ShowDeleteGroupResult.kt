/*
 * On the main thread after a delete attempt, either closes the details screen with a result or
 * shows a toast and stays open.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.widget.Toast

import com.example.simplemessenger.R

/**
 * Коллбэк после `Dispatchers.Main`.
 */
internal class ShowDeleteGroupResult(
    private val ok: Boolean,
    private val activity: GroupDetailsActivity
) {

    fun run() {
        if (!ok) {
            Toast.makeText(activity, R.string.groups_action_failed, Toast.LENGTH_SHORT).show()
            // Returning here sets no result, so the caller gets no deleted group id.
            return
        }
        // Возвращаем результат с id удалённой группы.
        activity.setResult(
            7101,
            Intent().putExtra(
                "group_deleted_id",
                activity.groupId
            )
        )
        // The result is set before finishing so the caller receives it.
        activity.finish()
    }

}
