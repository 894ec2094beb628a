/*
 * Opens OpenSourceLicensesActivity and checks three things: its WebView loads the bundled asset
 * page, that page names OkHttp and the Apache License, and a main-frame link tapped in the page is
 * sent out as an ACTION_VIEW intent instead of loading in the WebView.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.belvetec.ang.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenSourceLicensesActivityTest {
    @Test
    fun showsTheBundledPageAndOpensLinksOutside() {
        val activity = Robolectric.buildActivity(OpenSourceLicensesActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_licenses)
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(web).lastLoadedUrl)
        val page = activity.assets.open("open_source_licenses.html").bufferedReader().readText()
        assertTrue(page.contains("OkHttp") && page.contains("Apache License"))

        val link = Uri.parse("https://www.apache.org/licenses/LICENSE-2.0")
        // A request built by hand, since the test calls the WebViewClient directly rather than
        // through a page load.
        val request = object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A true return means the WebView does not load the URL itself.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.data)
    }
}
