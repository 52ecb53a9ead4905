/*
 * Unit-checks custom views and small helpers without any server. It covers the round progress
 * bar's attributes, measuring and drawing; the web view strip and marquee text; and the zoom-stack
 * page transformer at several positions. It also covers the in-app update wrappers that forward or
 * dispose, and TokenStatus equality. Drawing happens on a Canvas over a throwaway bitmap, so those
 * steps only show that drawing does not throw.
 */
package com.belvetec.star

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.View.MeasureSpec
import app.update.install.InstallStateDisposer
import app.update.install.IntentSenderAdapter
import app.update.install.IntentSenderDelegate
import com.belvetec.star.widget.MarqueeTextView.MarqueeTextView
import com.belvetec.star.widget.banner.transformers.ZoomStackPageTransformer
import com.belvetec.star.widget.customprogressbar.RoundProgressBarWidthNumber
import com.belvetec.star.widget.progresswebview.WebViewProgressBar
import com.beust.klaxon.Status
import com.beust.klaxon.TokenType
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.InstallStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import token.status.TokenStatus

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun roundProgressBarReadsItsAttrsMeasuresSquareAndDraws() {
        // Attributes are built in code; the invisible text visibility is what turns mIfDrawText
        // off, while the bar built below with no attributes keeps it on.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.progress_radius, "50px")
            .addAttribute(R.attr.progress_unreached_bar_height, "4px").addAttribute(R.attr.progress_text_visibility, "invisible").build()
        val ring = RoundProgressBarWidthNumber(context, attrs)
        assertFalse(ring.mIfDrawText)
        assertEquals(10, ring.mReachedProgressBarHeight)
        // The width is unspecified and the height capped at 80; a 50px radius alone asks for more
        // than that, and the result is expected to be square at the cap.
        ring.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(80, MeasureSpec.AT_MOST))
        assertEquals(80, ring.measuredWidth)
        assertEquals(80, ring.measuredHeight)
        ring.progress = 25
        ring.layout(0, 0, 80, 80)
        ring.draw(Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)))
        assertTrue(RoundProgressBarWidthNumber(context).mIfDrawText)
    }

    @Test
    fun webViewStripAndMarqueeDraw() {
        val strip = WebViewProgressBar(context)
        strip.setProgress(40)
        strip.layout(0, 0, 100, 5)
        strip.draw(Canvas(Bitmap.createBitmap(100, 5, Bitmap.Config.ARGB_8888)))
        val marquee = MarqueeTextView(context)
        assertEquals(TextUtils.TruncateAt.MARQUEE, marquee.ellipsize)
        assertEquals(1, marquee.maxLines)
    }

    @Test
    fun zoomStackTransformerHandlesPagesByPosition() {
        val page = View(context)
        page.layout(0, 0, 200, 100)
        val transformer = ZoomStackPageTransformer()
        // On a page 200 pixels wide, position -0.5 is expected to halve the width scale and shift
        // the page 100 pixels, half its width, to the right.
        transformer.transformPage(page, -0.5f)
        assertEquals(0.5f, page.scaleX)
        assertEquals(100f, page.translationX)
        transformer.transformPage(page, -0.97f)
        // Close to -1, the page is expected to be fully transparent.
        assertEquals(0f, page.alpha)
        transformer.transformPage(page, 0.5f)
        assertEquals(1.5f, page.scaleY)
        assertEquals(1f, page.alpha)
        // Position 2 is expected to leave scaleY at the 1.5 set for position 0.5.
        transformer.transformPage(page, 2f)
        assertEquals(1.5f, page.scaleY)
    }

    /**
     * Builds an InstallState through InstallState.a with the given status and fixed values for
     * everything else.
     */
    private fun state(status: Int) = InstallState.a(status, 0, 0, 0, "com.belvetec.star")

    @Test
    fun installHelpersForwardAndDispose() {
        val seen = mutableListOf<Int>()
        var disposed = 0
        // The first function receives every state; the second is expected to run once the status
        // reaches DOWNLOADED, and not for DOWNLOADING.
        val disposer = InstallStateDisposer({ seen.add(it.installStatus()) }, { disposed++ })
        disposer.onStateUpdate(state(InstallStatus.DOWNLOADING))
        assertEquals(0, disposed)
        disposer.onStateUpdate(state(InstallStatus.DOWNLOADED))
        assertEquals(listOf(InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED), seen)
        assertEquals(1, disposed)

        val calls = mutableListOf<List<Any?>>()
        val record = { s: IntentSender, code: Int, fill: Intent?, mask: Int, values: Int, extra: Int, options: Bundle? ->
            calls.add(listOf(s, code, fill, mask, values, extra, options)); Unit }
        // PendingIntent needs a mutability flag on newer Android versions, so FLAG_IMMUTABLE is
        // given; the test only passes the sender along and never fires it.
        val sender = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender
        IntentSenderAdapter(record).startIntentSenderForResult(sender, 1, null, 2, 3, 4, null)
        IntentSenderDelegate(record).startIntentSenderForResult(sender, 5, null, 6, 7, 8, null)
        // Both the adapter and the delegate are expected to forward all seven arguments to the
        // recorded function, unchanged and in order.
        assertEquals(listOf(sender, 1, null, 2, 3, 4, null), calls[0])
        assertEquals(listOf(sender, 5, null, 6, 7, 8, null), calls[1])
    }

    @Test
    fun tokenStatusComparesByBothFields() {
        // Two statuses are equal only when both the status and the token type match.
        assertEquals(TokenStatus(Status.INIT, TokenType.VALUE), TokenStatus(Status.INIT, TokenType.VALUE))
        assertNotEquals(TokenStatus(Status.INIT, TokenType.VALUE), TokenStatus(Status.INIT, TokenType.COMMA))
        assertNotEquals(TokenStatus(Status.INIT, TokenType.VALUE), TokenStatus(Status.IN_OBJECT, TokenType.VALUE))
    }
}
