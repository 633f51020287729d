/*
 * Collects missed-call counts and writes each one into the drawer's badge card, badge text and
 * call-history button.
 */
package com.example.simplemessenger.ui

import android.view.View
import com.example.simplemessenger.R
import kotlinx.coroutines.flow.FlowCollector

/** Обновляет бейдж пропущенных звонков и текст кнопки истории звонков в боковом меню. */
internal class DrawerBadgeCollector(
    private val activity: ContactsActivity
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Only positive counts show the badge: 3 shows it and puts 3 into the button text, while 0
        // hides it and restores the plain title.
        activity.cardDrawerCallHistoryBadge.visibility =
            if (value > 0) View.VISIBLE else View.GONE
        activity.tvDrawerCallHistoryBadge.text =
            activity.getString(R.string.call_history_missed_badge_fmt, value)
        activity.btnDrawerCallHistory.text = if (value > 0) {
            activity.getString(R.string.call_history_missed_button_fmt, value)
        } else {
            activity.getString(R.string.call_history_title)
        }
    }
}
