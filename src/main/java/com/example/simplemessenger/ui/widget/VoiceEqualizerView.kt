/*
 * Draws a strip of up to 40 vertical bars centred on the view's middle line. Each addLevel call
 * clamps the level to 0..1, appends it, drops the oldest values beyond 40 and redraws, while reset
 * empties the queue and redraws.
 */
package com.example.simplemessenger.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.example.simplemessenger.R

/**
 * Полоски уровня звука во время записи голосового: [addLevel] дописывает уровень 0..1 справа,
 * старые уходят влево; [reset] очищает.
 */
class VoiceEqualizerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val levels = ArrayDeque<Float>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.hacker_matrix)
    }

    fun addLevel(level: Float) {
        levels.addLast(level.coerceIn(0f, 1f))
        while (levels.size > MAX_BARS) levels.removeFirst()
        invalidate()
    }

    fun reset() {
        levels.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barWidth = width.toFloat() / MAX_BARS
        val mid = height / 2f
        levels.forEachIndexed { i, level ->
            // A silent moment still shows a thin bar.
            val half = maxOf(MIN_BAR_PX, level * height) / 2f
            // The newest bar sits at the right edge. For example, with 3 levels on a 400 px view
            // the bar width is 10 px, so indices 0, 1 and 2 start at 370, 380 and 390.
            val left = width - (levels.size - i) * barWidth
            // Each bar fills the middle 60% of its slot, which leaves a gap between neighbours.
            canvas.drawRect(left + barWidth * 0.2f, mid - half, left + barWidth * 0.8f, mid + half, paint)
        }
    }

    private companion object {
        const val MAX_BARS = 40
        const val MIN_BAR_PX = 2f
    }
}
