/*
 * Draws progress as a ring: a full circle in the unreached color, then a clockwise arc from the
 * top in the reached color, then the progress number centered inside. onMeasure sets ringPadding
 * and recomputes radius, and onDraw uses both, so drawing depends on the last measure pass.
 */
package com.belvetec.star.widget.customprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.belvetec.star.R
import kotlin.math.max
import kotlin.math.min

class RoundProgressBarWidthNumber @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : BaseProgressBar(context, attrs) {
    // default radius is 30dp
    private var radius = dp2px(30)
    /**
     * Room for the thicker stroke, since a stroke sits half outside its circle; stays 0 until the
     * first measure.
     */
    private var ringPadding = 0

    @Synchronized
    public override fun onDraw(canvas: Canvas) {
        // Shows the raw progress value, so progress 30 with max 200 reads "30%".
        val text = "$progress%"
        val textWidth = mPaint.measureText(text)
        // Half of descent plus ascent; subtracting it from radius below puts the text's middle on
        // the ring's center.
        val textHeight = (mPaint.descent() + mPaint.ascent()) / 2
        canvas.save()
        // Shifts by half of ringPadding so the outer half of the stroke stays inside the view.
        canvas.translate((paddingLeft + ringPadding / 2.0f), (paddingTop + ringPadding / 2).toFloat())

        // draw unReachedBar
        mPaint.style = Paint.Style.STROKE
        mPaint.color = mUnReachedBarColor
        mPaint.strokeWidth = (mUnReachedProgressBarHeight * 2).toFloat()
        canvas.drawCircle(radius.toFloat(), radius.toFloat(), radius.toFloat(), mPaint)

        // draw reachedBar
        mPaint.color = mReachedBarColor
        mPaint.strokeWidth = mReachedProgressBarHeight.toFloat()
        // For example, progress 25 of max 100 sweeps 90 degrees, starting at 270, the top of the
        // circle.
        val sweepAngle = progress * 1.0f / max * 360
        canvas.drawArc(RectF(0f, 0f, (radius * 2).toFloat(), (radius * 2).toFloat()), 270f, sweepAngle, false, mPaint)

        // draw text
        mPaint.style = Paint.Style.FILL
        mPaint.color = mTextColor
        canvas.drawText(text, radius - textWidth / 2, radius - textHeight, mPaint)
        canvas.restore()
    }

    @Synchronized
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 宽度，测量规格
        ringPadding = max(mReachedProgressBarHeight, mUnReachedProgressBarHeight)
        // For example, radius 60, ringPadding 15 and no padding ask for 135.
        val expect = radius * 2 + ringPadding + paddingLeft + paddingRight
        val width: Int = View.resolveSize(expect, widthMeasureSpec)
        // 高度
        val height: Int = View.resolveSize(expect, heightMeasureSpec)
        // Takes the smaller side so the view is square. Radius is refit to it, so an exact 100
        // gives (100-15)/2 = 42.
        val realWidth: Int = min(width, height)
        radius = (realWidth - paddingLeft - paddingRight - ringPadding) / 2
        setMeasuredDimension(realWidth, realWidth)
    }

    init {
        // Runs after the base init, so this replaces any reached height read from attributes;
        // unreached 6 gives 15.
        mReachedProgressBarHeight = (mUnReachedProgressBarHeight * 2.5f).toInt()
        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.RoundProgressBarWidthNumber
        )
        radius = attributes.getDimension(
            R.styleable.RoundProgressBarWidthNumber_progress_radius, radius.toFloat()
        ).toInt()
        attributes.recycle()
        mPaint.style = Paint.Style.STROKE
        mPaint.isAntiAlias = true
        mPaint.isDither = true
        // Round caps give the arc rounded ends.
        mPaint.strokeCap = Paint.Cap.ROUND
    }
}
