/*
 * Draws a bar along the top edge whose length is the given percentage of the view width, using a
 * stroked, antialiased paint in the primary light color; each setProgress call triggers a redraw.
 */
package com.belvetec.star.widget.progresswebview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.belvetec.star.R

class WebViewProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(
    context, attrs, defStyle
) {
    private val paint: Paint
    private var progress: Int
    private fun initPaint(context: Context) {
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(STROKE_WIDTH.toFloat())
        paint.setAntiAlias(true)
        paint.setDither(true)
        paint.setColor(context.getResources().getColor(R.color.primary_light))
    }

    init {
        paint = Paint(Paint.DITHER_FLAG)
        progress = 1
        initPaint(context)
    }

    public override fun onDraw(canvas: Canvas) {
        // Progress is a percentage of width: at width 1080 and progress 10 the rect spans 0 to 108
        // px and is STROKE_WIDTH px tall; values above 100 are not clamped.
        val progressWidth = width * progress / 100f
        canvas.drawRect(0f, 0f, progressWidth, STROKE_WIDTH.toFloat(), paint)
    }

    /**
     * 更新进度条所占比例
     *
     * @param progress 比例
     */
    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    companion object {
        private const val STROKE_WIDTH = 5
        private val GRADIENT_COLORS = intArrayOf(0xff7AD237.toInt(), 0xff8AC14A.toInt(), 0x0035B056)
    }
}
