/*
 * Holds the shared look of the custom progress bars: text color and size, text offset, and the
 * height and color of the reached and unreached bars. Field initializers first set dp and sp
 * defaults from the display metrics. Then init replaces them with any values from the
 * BaseProgressBar styleable and copies the text size and color into the shared paint. Subclasses
 * read these fields and the paint when they measure and draw.
 */
package com.belvetec.star.widget.customprogressbar

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import com.belvetec.star.R
import kotlin.math.abs
import kotlin.math.max

/**
 * Shared base for the custom bars: reads the common styled attributes once in init and keeps them
 * in fields subclasses draw with. Null attrs keep the defaults.
 */
open class BaseProgressBar @JvmOverloads constructor(context: Context?, attrs: AttributeSet?, defStyle: Int = 0) : ProgressBar(context, attrs, defStyle) {
    var mRealWidth = 0
    /**
     * paint for drawing
     */
    var mPaint = Paint()

    /**
     * color for progress text
     */
    var mTextColor = DEFAULT_TEXT_COLOR

    /**
     * size for progress text
     */
    var mTextSize = sp2px(DEFAULT_TEXT_SIZE)

    /**
     * offset between text and progressbar
     */
    var mTextOffset = dp2px(DEFAULT_TEXT_OFFSET)

    /**
     * height of reached progress bar
     */
    var mReachedProgressBarHeight = dp2px(DEFAULT_REACHED_PROGRESS_BAR_HEIGHT)

    /**
     * the progressbar color of reached bar
     */
    var mReachedBarColor = DEFAULT_TEXT_COLOR

    /**
     * the progressbar color of unreached bar
     */
    var mUnReachedBarColor = DEFAULT_UNREACHED_COLOR

    /**
     * height of unreached progress bar
     */
    var mUnReachedProgressBarHeight = dp2px(DEFAULT_UNREACHED_PROGRESS_BAR_HEIGHT)

    /**
     * whether the progress bar draws text or not
     */
    var mIfDrawText = true

    /**
     * For EXACTLY, returns the spec size as is. Otherwise it adds the vertical padding to the
     * larger of the thicker bar and the text height, and AT_MOST caps that at the spec size. For
     * example, padding 4+4, bars 5 and 5, and text 30 give 38, and AT_MOST 20 gives 20.
     */
    private fun measureHeight(measureSpec: Int): Int {
        val modeHeight = View.MeasureSpec.getMode(measureSpec)
        val sizeHeight = View.MeasureSpec.getSize(measureSpec)
        var result = sizeHeight

        // 精确值模式（fill_parent或者为一个精确的数值）
        if (modeHeight != MeasureSpec.EXACTLY) {
            // Ascent is negative, so descent minus ascent is the full height of a text line.
            val textHeight = mPaint.descent() - mPaint.ascent()
            result = (paddingTop + paddingBottom + max(max(mReachedProgressBarHeight, mUnReachedProgressBarHeight).toFloat(), abs(textHeight))).toInt()
            // 设置模式，一般为wrap_content
            if (modeHeight == MeasureSpec.AT_MOST) {
                // result直接取最小尺寸
                result = result.coerceAtMost(sizeHeight)
            }
        }
        return result
    }

    /**
     * Each getter falls back to the field's current value, so the dp and sp defaults set by the
     * initializers survive when an attribute is absent.
     */
    private fun obtainStyledAttributes(attrs: AttributeSet?) {
        // init values from custom attributes
        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.BaseProgressBar)
        mTextColor = attributes.getColor(
            R.styleable.BaseProgressBar_progress_text_color, DEFAULT_TEXT_COLOR)
        mTextSize = attributes.getDimension(
            R.styleable.BaseProgressBar_progress_text_size, mTextSize.toFloat()).toInt()
        // Falls back to the text color resolved just above, so this read has to come after it.
        mReachedBarColor = attributes.getColor(
            R.styleable.BaseProgressBar_progress_reached_color, mTextColor)
        mUnReachedBarColor = attributes.getColor(
            R.styleable.BaseProgressBar_progress_unreached_color, DEFAULT_UNREACHED_COLOR)
        mReachedProgressBarHeight = attributes.getDimension(
            R.styleable.BaseProgressBar_progress_reached_bar_height, mReachedProgressBarHeight.toFloat()).toInt()
        mUnReachedProgressBarHeight = attributes.getDimension(
            R.styleable.BaseProgressBar_progress_unreached_bar_height, mUnReachedProgressBarHeight.toFloat()).toInt()
        mTextOffset = attributes.getDimension(
            R.styleable.BaseProgressBar_progress_text_offset, mTextOffset.toFloat()).toInt()
        val textVisible = attributes.getInt(
            R.styleable.BaseProgressBar_progress_text_visibility, DEFAULT_TEXT_VISIBILITY)
        // Any value other than 0 turns the text off; nothing here ever turns it back on.
        if (textVisible != DEFAULT_TEXT_VISIBILITY) {
            mIfDrawText = false
        }
        // Returns the TypedArray for reuse, so it must not be read after this line.
        attributes.recycle()
    }

    /**
     * toInt truncates, so 1dp at density 1.5 becomes 1px, while 2dp becomes 3px.
     */
    fun dp2px(dpVal: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpVal.toFloat(), resources.displayMetrics).toInt()
    }

    fun sp2px(spVal: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, spVal.toFloat(), resources.displayMetrics).toInt()
    }

    companion object {
        private const val DEFAULT_TEXT_SIZE = 10
        private const val DEFAULT_TEXT_COLOR = -0x3ff2f
        private const val DEFAULT_UNREACHED_COLOR = -0x2c2926
        private const val DEFAULT_REACHED_PROGRESS_BAR_HEIGHT = 2
        private const val DEFAULT_UNREACHED_PROGRESS_BAR_HEIGHT = 2
        private const val DEFAULT_TEXT_OFFSET = 10
        /**
         * Public, unlike the other defaults; 0 is the only value that keeps text drawing on.
         */
        const val DEFAULT_TEXT_VISIBILITY = 0
    }

    /**
     * Declared after the property initializers, so it runs once they have set their defaults.
     */
    init {
        // get styled attr values
        obtainStyledAttributes(attrs)
        // The paint gets its text settings only after the attributes are read, so it uses the
        // styled values.
        mPaint.textSize = mTextSize.toFloat()
        mPaint.color = mTextColor
    }
}
