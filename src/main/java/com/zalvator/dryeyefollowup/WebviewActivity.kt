/*
 * Opens the page whose address arrives in the "SBMPageUrl" intent extra, in a WebView filling
 * mainLayout, under a titled action bar with an up arrow; screenshots are blocked when a passcode
 * is stored.
 */
package com.zalvator.dryeyefollowup

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Init

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val jsonManager = PzJsonManager(findViewById(R.id.mainLayout) as LinearLayout, this@WebviewActivity)

        // Blocca gli screenshot se c'è una passcode

        val passCode = jsonManager.readPassCodeFromSettings()
        if (passCode.isNotEmpty())
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // Barra

        val actionBar = supportActionBar!!
        actionBar.title = resources.getString(R.string.dry_eye_help_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Url

        val extras = intent.extras
        // With no extras or no "SBMPageUrl" value, an empty string is passed to loadUrl.
        val url =
            if (extras != null) {
                extras.getString("SBMPageUrl") ?: ""
            }
            else {
                ""
            }

        // Layout

        val config = Configuration()
        // The WebView is built on a context from createConfigurationContext rather than on the
        // activity itself.
        val webViewCtx = this.createConfigurationContext(config)
        val webView = WebView(webViewCtx)
        webView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // Transparent, so the layout background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT)

        val mainLayout = findViewById(R.id.mainLayout) as LinearLayout
        mainLayout.addView(webView)

        // Vai all'url

        webView.loadUrl(url)
    }

    // Back Button

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts the same as the back button.
        onBackPressed()
        return true
    }
}
