/*
 * Robolectric tests of how the view sets itself up: its settings, cache mode when offline, bridge
 * registration, choice of client and teardown. The client and bridge are set through static calls
 * that a view reads when it is constructed. Each test therefore sets them before building a view,
 * and tearDown resets them.
 */
package com.obtetec.corewebview

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ActionWebViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The fixed answer lets a test tell this bridge apart from any other.
     */
    class Bridge : CoreJsBridge() {
        @JavascriptInterface
        override fun goBack() {}

        @JavascriptInterface
        override fun getSystemInfo(): String? = "info"
    }

    @After
    fun tearDown() {
        // The static client and helper outlive any view, so they are reset here to keep one test's
        // setup out of the next.
        ActionWebView.setClient(null)
        ActionWebView.setJsHelper(null, null)
    }

    @Test
    fun configuresItsSettings() {
        // RoboWebSettings records each setter, so the values the constructor chose can be read
        // back.
        val settings = ActionWebView(activity, Robolectric.buildAttributeSet().build()).settings as RoboWebSettings
        // The view appends a suffix to the platform's default user agent rather than replacing it.
        assertEquals(WebView(activity).settings.userAgentString + " Web " + " UCBrowser/11.6.4.950 ", settings.userAgentString)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.useWideViewPort)
        assertEquals(listOf(100, 16, 12), listOf(settings.textZoom, settings.defaultFontSize, settings.minimumFontSize))
        assertEquals("utf-8", settings.defaultTextEncodingName)
        // Robolectric reports a connected network by default, so the normal cache mode is
        // expected.
        assertEquals(WebSettings.LOAD_DEFAULT, settings.cacheMode)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        val dir = activity.cacheDir.absolutePath + "/web"
        // The database, geolocation and app cache paths all share one directory under the cache
        // dir.
        assertEquals(listOf(dir, dir, dir), listOf(settings.databasePath, settings.geolocationDatabasePath, settings.appCachePath))
    }

    @Test
    fun readsFromCacheWhenOffline() {
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Having no active network at all counts as offline.
        connectivity.setActiveNetworkInfo(null)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, ActionWebView(activity).settings.cacheMode)
        // A network that is present but disconnected is offline too, since only the connected
        // state counts.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, ActionWebView(activity).settings.cacheMode)
    }

    @Test
    fun registersTheBridgeUnderItsName() {
        val bridge = Bridge()
        ActionWebView.setJsHelper("app", bridge)
        // The interface is bound at construction, so setJsHelper has to be called before the view
        // is built.
        val registered = shadowOf(ActionWebView(activity)).getJavascriptInterface("app") as CoreJsBridge
        assertSame(bridge, registered)
        assertEquals("info", registered.getSystemInfo())
    }

    @Test
    fun registersNothingWithoutAName() {
        // Both a null and an empty name leave the bridge unregistered.
        for (name in listOf(null, "")) {
            ActionWebView.setJsHelper(name, Bridge())
            assertNull(shadowOf(ActionWebView(activity)).getJavascriptInterface(name))
        }
    }

    @Test
    fun usesTheGivenClientOrItsOwn() {
        // Without setClient the view falls back to its own client.
        assertTrue(ActionWebView(activity).webViewClient is ActionWebViewClient)
        val client = WebViewClient()
        ActionWebView.setClient(client)
        assertSame(client, ActionWebView(activity).webViewClient)
    }

    @Test
    fun destroyClearsTheStaticsAndRemovesTheView() {
        ActionWebView.setClient(WebViewClient())
        ActionWebView.setJsHelper("app", Bridge())
        val view = ActionWebView(activity)
        val parent = FrameLayout(activity)
        parent.addView(view)

        // Destroy is expected to detach the view, load empty data, destroy the WebView and clear
        // both statics.
        view.destroy()

        assertEquals(0, parent.childCount)
        assertEquals("", shadowOf(view).lastLoadDataWithBaseURL.data)
        assertTrue(shadowOf(view).wasDestroyCalled())
        // A view built afterwards sees the defaults again: its own client and no bridge.
        val next = ActionWebView(activity)
        assertTrue(next.webViewClient is ActionWebViewClient)
        assertNull(shadowOf(next).getJavascriptInterface("app"))

        // A view with no parent must still destroy cleanly.
        next.destroy()
        assertTrue(shadowOf(next).wasDestroyCalled())
    }
}
