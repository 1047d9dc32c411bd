/*
 * Robolectric tests of how the view's client routes URLs. Each test sends a URL through
 * shouldOverrideUrlLoading and then uses the activity's shadow to check which intent was started
 * and what was logged. JUnit builds a fresh instance for each test, so the activity and view are
 * new every time.
 */
package com.obtetec.corewebview

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ActionWebViewClientTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = ActionWebView(activity)

    /**
     * True means the client took the link; false leaves it to the WebView.
     */
    private fun route(url: String?) = view.webViewClient.shouldOverrideUrlLoading(view, url)

    /**
     * Pops the next recorded intent, so each check consumes one; null means nothing was started.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Makes the scheme resolvable by registering a fake activity with a VIEW, DEFAULT and
     * BROWSABLE filter for it.
     */
    private fun install(scheme: String) {
        val component = ComponentName("com.example.$scheme", "com.example.$scheme.Main")
        val packageManager = shadowOf(activity.packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        })
    }

    @Test
    fun routesLinksToOtherApps() {
        for (url in listOf("tel:123", "sms:123", "mailto:a@b.c", "geo:0,0?q=here", "weixin://wap/pay?id=1")) {
            assertTrue(route(url))
            assertEquals(Intent.ACTION_VIEW, started()!!.action)
        }
        // Unlike the schemes above, alipays is only taken once an app handles it; with nothing
        // installed it returns false in the next test.
        install("alipays")
        assertTrue(route("alipays://platformapi/startapp"))
        assertEquals(Uri.parse("alipays://platformapi/startapp"), started()!!.data)
        install("shop")
        assertTrue(route("intent://item/1#Intent;scheme=shop;end"))
        assertEquals(Uri.parse("shop://item/1"), started()!!.data)
        assertTrue(route("shop://item/2"))
        assertTrue(started()!!.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun leavesPagesAndUnknownLinksToTheView() {
        for (url in listOf(null, "http://a.b/", "https://a.b/", "alipays://pay", "unknown://x")) {
            assertFalse(route(url))
        }
        assertNull(started())
    }

    @Test
    fun takesIntentLinksEvenWhenNothingStarts() {
        // Shop is not installed here, yet both the valid and the malformed intent link are
        // claimed, and exactly one log entry is expected.
        assertTrue(route("intent://item/1#Intent;scheme=shop;end"))
        assertTrue(route("intent://item/1#Intent;bad"))
        assertNull(started())
        assertEquals(1, ShadowLog.getLogsForTag("ActionWebViewClient").size)
    }

    @Test
    fun logsAMissingActivityInsteadOfThrowing() {
        // Starting an unresolvable intent now throws; the client must log it and still report the
        // link as handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("tel:123"))
        assertTrue(route("weixin://wap/pay?id=1"))
        assertEquals(2, ShadowLog.getLogsForTag("ActionWebViewClient").size)
    }
}
