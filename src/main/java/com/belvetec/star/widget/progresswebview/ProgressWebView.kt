/*
 * A WebView that adds a thin progress bar as a child and applies its own settings and clients at
 * construction. The chrome client drives the bar from load progress, showing it while loading and
 * hiding it through a handler 200 ms after progress reaches 100. Both clients push the page title
 * to the hosting activity. The view client re-enables network images once a page finishes, since
 * they are blocked at start, and loads http and https navigation inside this same view.
 */
package com.belvetec.star.widget.progresswebview

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belvetec.star.ui.WebViewActivity

class ProgressWebView(
    context: Context?,
    attrs: AttributeSet?
) : WebView(context, attrs) {

    private val TAG :String = "WebView"
    /**
     * context!! throws if the view is built with a null context.
     */
    private val progressBar :WebViewProgressBar = WebViewProgressBar(context!!)
    /**
     * Hides the bar; the chrome client posts it with a 200 ms delay once progress reaches 100.
     */
    private val runnable: Runnable = object : Runnable{
        override fun run(){
            progressBar.visibility=GONE
        }
    }
    private var mHandler: Handler?=null
    init {
        progressBar.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        progressBar.visibility = View.GONE
        this.addView(progressBar)
        // Handler() binds to the looper of the constructing thread, where the delayed hide will
        // run.
        this.mHandler = Handler()
        initSettings()
    }

    private fun initSettings() {
        val webSettings: WebSettings = this.getSettings()
        webSettings.setJavaScriptEnabled(true)//支持js
        webSettings.setDomStorageEnabled(true)//开启本地DOM存储
        webSettings.setDefaultTextEncodingName("utf-8")//设置编码
        webSettings.setAllowFileAccess(true)//允许访问文件数据
        webSettings.setSupportZoom(true)//支持缩放
        webSettings.setBuiltInZoomControls(true)
        webSettings.setUseWideViewPort(true)//调整到适合webView大小
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR)//设置初始比例
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // Images stay blocked until onPageFinished clears this flag, so page text loads before
        // pictures.
        webSettings.setBlockNetworkImage(true)
        webSettings.setAppCacheEnabled(true)
        setWebViewClient(ProgressViewClient())
        setWebChromeClient(ProgressChromeClient())
    }

    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            var newProgress = newProgress
            // At 100 the bar is filled, then hidden 200 ms later; any lower value makes a hidden
            // bar visible again. Values below 10 are raised to 10, so a report of 3 draws 10
            // percent of the width, and the raised value is what reaches the superclass.
            if (newProgress == 100) {
                progressBar.setProgress(100)
                if (null != mHandler) {
                    mHandler?.postDelayed(runnable, 200)
                }
            } else {
                if (progressBar.visibility == GONE) {
                    progressBar.visibility = View.VISIBLE
                }
            }
            if (newProgress < 10) {
                newProgress = 10
            }
            progressBar.setProgress(newProgress)
            super.onProgressChanged(view, newProgress)
        }

        /**
         * The context must be a WebViewActivity; this cast and the one in onPageFinished throw
         * ClassCastException otherwise.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            (context as WebViewActivity).setTitle(title)
        }
    }

    inner class ProgressViewClient : WebViewClient() {
        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Lifts the image block set in initSettings now that the page is done.
            view.getSettings().setBlockNetworkImage(false)
            (context as WebViewActivity).setTitle(view.getTitle())
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
            super.onScaleChanged(view, oldScale, newScale)
            this@ProgressWebView.requestFocus()
            this@ProgressWebView.requestFocusFromTouch()
        }

        /**
         * Each http or https navigation is loaded in this same view, and returning true stops the
         * default handling. Any other scheme, such as file:, is left to that default handling,
         * which keeps a remote page from opening local files.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!URLUtil.isNetworkUrl(url)) return false
            this@ProgressWebView.loadUrl(url)
            return true
        }
    }


}
