/*
 * A sample host app and a runner for it. BrowserActivity turns on debug, registers its bridge,
 * builds the view and loads the Intent's URL. Example launches that Activity and passes each link
 * to the view's client, printing what started. It then calls the bridge and destroys the Activity.
 */
package com.obtetec.corewebview.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.obtetec.corewebview.ActionWebView
import com.obtetec.corewebview.CoreJsBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library's example: what an app writes (BrowserActivity), run with Robolectric as the Android host.
 * mvn -q test -Dtest=Example [-Durl=https://...] [-Dlinks=tel:1,https://...]
 */
class BrowserActivity : Activity() {

    lateinit var webView: ActionWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActionWebView.setDebug(true)
        // This must come before the constructor, which registers whatever bridge is set at that
        // moment.
        ActionWebView.setJsHelper("app", AppBridge())
        webView = ActionWebView(this)
        setContentView(webView)
        // The Activity has to be started with a data URI, because dataString!! throws otherwise.
        webView.loadUrl(intent.dataString!!)
    }

    override fun onDestroy() {
        // Destroying the view first also detaches it and clears the static client and bridge.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * The class is inner so the bridge can reach webView and finish().
     */
    inner class AppBridge : CoreJsBridge() {
        @JavascriptInterface
        override fun goBack() {
            // Back goes through page history first and closes the Activity once no history is
            // left.
            if (webView.canGoBack()) webView.goBack() else finish()
        }

        @JavascriptInterface
        override fun getSystemInfo(): String? = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
    }
}

/** The host's part: starts the Activity, stands in for the page's links and script, then tears it down. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val url = System.getProperty("url") ?: "https://example.com/"
        val links = System.getProperty("links") ?: "https://example.com/next,tel:10086,mailto:hi@example.com,weixin://wap/pay?prepayid=1,unknown://x"
        val controller = Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()
        val activity = controller.get()
        val view = activity.webView
        println("loaded: " + shadowOf(view).lastLoadedUrl)
        for (link in links.split(",")) {
            val handled = view.webViewClient.shouldOverrideUrlLoading(view, link)
            // This consumes the recorded intent, so each link reports only what it started itself.
            val started = shadowOf(activity).nextStartedActivity?.let { "${it.action} ${it.data}" } ?: "nothing"
            println("$link -> handled by the library: $handled, started: $started")
        }
        val bridge = shadowOf(view).getJavascriptInterface("app") as CoreJsBridge
        println("app.getSystemInfo() -> " + bridge.getSystemInfo())
        // This runs onDestroy, which destroys the view and removes it from its parent.
        controller.destroy()
        println("destroyed: view removed ${view.parent == null}, WebView destroyed ${shadowOf(view).wasDestroyCalled()}")
    }
}
