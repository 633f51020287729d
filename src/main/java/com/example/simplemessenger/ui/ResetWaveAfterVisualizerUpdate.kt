/*
 * Calls reset on the given VoiceEqualizerView, with no finishing-state check.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.ui.widget.VoiceEqualizerView

internal fun ChatActivity.resetWaveAfterVisualizerUpdate(wave: VoiceEqualizerView) {
    wave.reset()
}
