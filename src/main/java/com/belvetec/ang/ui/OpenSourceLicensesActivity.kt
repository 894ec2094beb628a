/*
 * Shows a bundled license HTML page in a WebView under a black status bar, with a back button.
 * Taps on links never navigate inside the WebView; they go to Utils.openUri, and the page stays
 * loaded.
 */
package com.belvetec.ang.ui

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.belvetec.ang.databinding.ActivityOpenSourceLicensesBinding
import com.belvetec.ang.util.Utils

class OpenSourceLicensesActivity : BaseActivity() {
    /**
     * Lazy inflation means the binding is built on first use in onCreate.
     */
    private val binding by lazy { ActivityOpenSourceLicensesBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(binding.root)

        binding.btnLicensesBack.setOnClickListener {
            // Going through the dispatcher lets any registered back callbacks run, just as with
            // the system back key.
            onBackPressedDispatcher.onBackPressed()
        }

        binding.webLicenses.apply {
            // Transparent, so the activity's own background shows through.
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = false
            settings.allowFileAccess = true
            settings.allowContentAccess = false
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // A request without a URL returns false, so the WebView handles it itself.
                    val url = request?.url?.toString() ?: return false
                    Utils.openUri(this@OpenSourceLicensesActivity, url)
                    // Returning true cancels the load in the WebView after the URL has been handed
                    // on.
                    return true
                }
            }
            loadUrl("file:///android_asset/open_source_licenses.html")
        }
    }
}
