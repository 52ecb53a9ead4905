/*
 * ViewPager calls transformPage for every attached page as it scrolls; 0 is the centred page, and
 * -1 or 1 is a full page to the left or right.
 */
package com.belvetec.star.widget.banner.transformers

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Hands each page to one handler by its position: beyond -1 or 1 it is invisible, up to 0 it is
 * the left page, else the right one.
 */
abstract class BasePageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        // Both ends count as visible: -0.3 and 0 go to the left handler, 0.4 to the right one, and
        // 1.5 to the invisible one.
        if (position < -1.0f || position > 1.0f) {
            handleInvisiblePage(view, position)
        } else if (position <= 0.0f) {
            handleLeftPage(view, position)
        } else {
            handleRightPage(view, position)
        }
    }

    abstract fun handleInvisiblePage(view: View?, position: Float)

    abstract fun handleLeftPage(view: View?, position: Float)

    abstract fun handleRightPage(view: View?, position: Float)
}
