/*
 * Decides, for each navigation, whether the WebView loads the URL itself or hands it to another
 * app. http and https stay in the view; phone, SMS, mail and map links, intent URLs, payment
 * scheme URLs and any URL some installed activity can open are passed out through Android intents.
 * Resolution uses a browsable intent built by parseBrowsableIntent and checked with the package
 * manager before starting. Errors from parsing or starting activities are logged through e and not
 * rethrown.
 */
package com.obtetec.corewebview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.PrintWriter
import java.io.StringWriter

open class ActionWebViewClient(private val context: Context?) : WebViewClient() {

    /**
     * Checks run in order, and the http/https test comes first so ordinary web pages never leave
     * the view.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null)
            return false
        // Let the WebView load http/https itself
        if (url.startsWith(HTTP_SCHEME) || url.startsWith(HTTPS_SCHEME)) {
            return false

        } else if (handleCommonLink(url)) {
            // Intercept common links
            return true
        } else if (url.startsWith(INTENT_SCHEME)) {
            // Returns true even when nothing resolves, so the raw intent URL is never loaded as a
            // page.
            handleIntentUrl(url)
            return true
        } else if (url.startsWith(WEBCHAT_PAY_SCHEME)) {
            // Handle weichat pay
            startActivity(url)
            // Started without a resolution check; a failure is only logged and the URL is still
            // consumed.
            return true
        } else if (url.startsWith(ALIPAYS_SCHEME) && lookup(url)) {
            // Handle ALi pay
            return true
        } else if (queryActiviesNumber(url) > 0 && deepLink(url)) {
            // Handle common deep link hand over to other app to resolve
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    private fun handleIntentUrl(intentUrl: String?) {
        try {
            // Empty input or a non-intent scheme is ignored.
            if (TextUtils.isEmpty(intentUrl) || !intentUrl!!.startsWith(INTENT_SCHEME)) {
                return
            }
            if (lookup(intentUrl)) {
                return
            }
        } catch (e: Throwable) {
            e(e)
        }

    }

    private fun handleCommonLink(url: String?): Boolean {
        if (url == null) {
            return false
        }
        // The map case only matches the exact prefix "geo:0,0?q="; any matched link returns true
        // even if no app handles it.
        if (url.startsWith("tel:") || url.startsWith(SCHEME_SMS) || url.startsWith("mailto:")
                || url.startsWith("geo:0,0?q=")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e(e)
            }

            return true
        }
        return false
    }

    /**
     * resolveActivity with MATCH_DEFAULT_ONLY only finds activities in the DEFAULT category; a
     * null context, a parse error or no match yields false.
     */
    private fun lookup(url: String): Boolean {
        try {
            val packageManager = context?.packageManager
            val intent = parseBrowsableIntent(url)
            val info = packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (info != null) {
                // Start activity
                context?.startActivity(intent)
                return true
            }
        } catch (e: Throwable) {
            e(e)
        }

        return false
    }

    /**
     * Adding BROWSABLE and clearing component and selector means only activities that declare
     * themselves browsable can match, and the URL cannot name a specific component.
     */
    private fun parseBrowsableIntent(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    private fun queryActiviesNumber(url: String): Int {
        try {
            val intent = parseBrowsableIntent(url)
            val packageManager = context?.packageManager
            //后面的参数会影响返回值
            val resolveInfoList = packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // A null context or package manager yields 0.
            return resolveInfoList?.size ?: 0
        } catch (e: Throwable) {
            e(e)
        }

        return 0
    }

    private fun deepLink(url: String): Boolean {
        return lookup(url)
    }

    private fun startActivity(url: String) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            context?.startActivity(intent)
        } catch (e: Exception) {
            e(e)
        }

    }

    /**
     * Renders the stack trace into a string so it is logged as one entry; a null throwable logs an
     * empty message.
     */
    fun e(e: Throwable?) {
        val sw = StringWriter()
        PrintWriter(sw).use { pw ->
            e?.printStackTrace(pw)
        }
        Log.e("ActionWebViewClient", sw.toString())
    }

    companion object {
        val HTTP_SCHEME = "http://"

        val HTTPS_SCHEME = "https://"

        val INTENT_SCHEME = "intent://"

        val WEBCHAT_PAY_SCHEME = "weixin://wap/pay?"

        val ALIPAYS_SCHEME = "alipays://"

        val SCHEME_SMS = "sms:"
    }
}
