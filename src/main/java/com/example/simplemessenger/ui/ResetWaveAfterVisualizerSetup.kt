/*
 * Calls reset on the given VoiceEqualizerView, with no other checks.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.ui.widget.VoiceEqualizerView

internal fun ChatActivity.resetWaveAfterVisualizerSetup(wave: VoiceEqualizerView) {
    wave.reset()
}
