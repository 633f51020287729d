/*
 * Writes a formatted voice duration into a message row when the row still matches.
 */
package com.example.simplemessenger.ui

import android.widget.ImageButton
import android.widget.TextView

internal fun ChatActivity.bindVoiceRowDuration(
    playBtn: ImageButton,
    tag: String,
    durView: TextView,
    ms: Long
) {
    if (isFinishing) return
    // A differing button tag means this duration no longer belongs to the row, so it is dropped.
    if (playBtn.tag != tag) return
    durView.text = formatVoiceDuration(ms)
}
