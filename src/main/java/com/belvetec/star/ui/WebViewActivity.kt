/*
 * Loads the page named in the URL extra into a ProgressWebView; the up arrow closes the screen
 * through BaseActivity.
 */
package com.belvetec.star.ui

import android.os.Bundle
import com.belvetec.star.R
import com.belvetec.star.widget.progresswebview.ProgressWebView

/**
 * Shows the page named by the URL extra; ProgressWebView sets the title.
 */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra is passed on as empty text.
        findViewById<ProgressWebView>(R.id.web_view).loadUrl(intent.getStringExtra("URL") ?: "")
    }
}
