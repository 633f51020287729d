/*
 * Caps the width of a FrameLayout at 78% of the screen width by rewriting the width MeasureSpec
 * before the normal FrameLayout measurement, and changing capEnabled triggers a new layout pass.
 */
package com.example.simplemessenger.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Рамка пузыря сообщения: при [capEnabled] её ширина не больше 78 % ширины экрана; без ограничения
 * (голосовые строки) она меряется как обычный FrameLayout.
 */
class CapWidthFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    var capEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var spec = widthMeasureSpec
        if (capEnabled) {
            val cap = (resources.displayMetrics.widthPixels * 0.78f).toInt()
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            // For example, a 1080 px screen gives a cap of 842 px. An EXACTLY 1000 spec or an
            // UNSPECIFIED spec becomes AT_MOST 842, while EXACTLY 600 passes through unchanged.
            if (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > cap) {
                spec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST)
            }
        }
        super.onMeasure(spec, heightMeasureSpec)
    }
}
