/*
 * Places each side page over the current one with a counter-translation and scales it about its
 * center by 1 + position. Left pages shrink and right pages grow, and each is hidden near the far
 * end of its range. Invisible pages are left as they are.
 */
package com.belvetec.star.widget.banner.transformers

import android.view.View

class ZoomStackPageTransformer : BasePageTransformer() {

    override fun handleInvisiblePage(view: View?, position: Float) {
    }

    override fun handleLeftPage(view: View?, position: Float) {
        // Cancels the paging offset so the page stays put. For example, position -0.5 with width
        // 400 gives translationX 200 and scale 0.5, and the page stays visible.
        view!!.translationX = -view.width * position
        view.pivotX = view.width * 0.5f
        view.pivotY = view.height * 0.5f
        val scale = 1 + position
        view.scaleX = scale
        view.scaleY = scale

        // hide the page once it is almost fully shrunk
        if (position < -0.95f) {
            view.alpha = 0f
        } else {
            view.alpha = 1f
        }
    }

    override fun handleRightPage(view: View?, position: Float) {
        view!!.translationX = -view.width * position
        view.pivotX = view.width * 0.5f
        view.pivotY = view.height * 0.5f
        val scale = 1 + position
        view.scaleX = scale
        view.scaleY = scale
        // A right page keeps growing past full size and is hidden once its scale passes 1.95.
        if (position > 0.95f) {
            view.alpha = 0f
        } else {
            view.alpha = 1f
        }
    }
}
