/*
 * Builds a WebView subclass whose two constructors both call init to configure settings, the user
 * agent, cache locations, the JavaScript bridge and the client. init reads process-wide companion
 * state (debug flag, shared client, bridge and its name), so setDebug, setClient and setJsHelper
 * must be called before a view is constructed to take effect on it. destroy resets that shared
 * client and bridge, blanks the page and detaches the view before the base teardown.
 */
package com.obtetec.corewebview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

open class ActionWebView : WebView {

    constructor(context: Context) : super(context) {
        init()
    }

    @SuppressLint("JavascriptInterface")
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    /**
     * Runs once per instance, so later changes to the companion fields only affect views created
     * afterwards.
     */
    private fun init() {


        // 允许内容调试
        setWebContentsDebuggingEnabled(sIfDebug)

        val webSettings = settings
        // Each suffix carries its own leading and trailing space, so the added tokens stay
        // separated from the platform's default string.
        val ua = webSettings.userAgentString + USERAGENT_AGENTWEB + USERAGENT_UC
        webSettings.userAgentString = ua
 
        // WebSettings-----------------------------------------------------------------------------
        // 如果访问的页面中要与JavaScript交互，则webview必须设置支持JavaScript
        webSettings.javaScriptEnabled = true
        // 设置是否支持缩放. 默认true
        webSettings.setSupportZoom(true)
        // 设置内置的缩放控件。 默认false
        webSettings.builtInZoomControls = false
        //是否保存密码 h5不要用 密码框不能保存h5自己处理
        webSettings.savePassword = false

        // Online pages load normally; otherwise cached copies are preferred even if stale, and the
        // network is only tried when no cached copy exists.
        if (CollectionUtil.isNetworkConnected(context)) {
            webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        } else {
            webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        //硬件加速-------------------------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ mixed content is blocked and the view uses a hardware layer; API 19–20
            // also gets a hardware layer; anything below 19 falls through to a software layer.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        //------------------------------------------------------------------------------------
        webSettings.textZoom = 100 //固定文字缩放比例
        webSettings.setDatabaseEnabled(true) //设置数据库缓存可用
        webSettings.setAppCacheEnabled(true) //开启h5本地缓存功能
        webSettings.loadsImagesAutomatically = true  //支持自动加载图片
        //设置是否支持多窗口。如果设置为true，主程序要实现onCreateWindow(WebView, boolean, boolean, Message)，默认false
        //重要：在APP中请设置为false。
        webSettings.setSupportMultipleWindows(false)
        webSettings.blockNetworkImage = false //是否阻止网络图像
        // File URLs may be loaded, but on API 16+ scripts running from a file URL can reach
        // neither other files nor other origins.
        webSettings.allowFileAccess = true
        //禁止通过file url加载的Javascript访问文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.allowFileAccessFromFileURLs = false
            // 是否允许通过file url加载的Javascript可以访问其他的源，包括其他的文件和http，https等其他的源
            webSettings.allowUniversalAccessFromFileURLs = false
        }
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //支持通过JS打开新窗口
         // 判断内核版本，分开处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        } else {
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }

        // 增加支持通过JS访问DOM Storage存储
        webSettings.domStorageEnabled = true   //DOM Storage

        // 当webview调用requestFocus时为webview设置节点
        webSettings.setNeedInitialFocus(true)

        // 设置编码格式
        webSettings.defaultTextEncodingName = "utf-8"

        //其他细节操作----------------------------------------------------------------------------
        webSettings.setDefaultFontSize(16) //设置默认字体大小
        webSettings.minimumFontSize = 12 //设置最小字体大小

        // 定位、数据库与缓存都放在缓存目录下
        webSettings.setGeolocationEnabled(true)
        // One directory is shared by geolocation, database and app cache storage; see getCachePath
        // for how it is built.
        val dir = getCachePath(context)
        webSettings.setGeolocationDatabasePath(dir)
        webSettings.setDatabasePath(dir)
        webSettings.setAppCachePath(dir)
        // Long.MAX_VALUE sets no practical size cap on the app cache from this code.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE)

        // 使 js 生效
        webSettings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        webSettings.useWideViewPort = true
        //将图片调整到适合webView的大小
        webSettings.loadWithOverviewMode = true

        // WebViewClient-----------------------------------------------------------------------------

        if (sCoreJsBridge != null && sJsName != null && !TextUtils.isEmpty(sJsName)) {
            addJavascriptInterface(sCoreJsBridge!!, sJsName!!)
        }

        // A shared client set through setClient wins; otherwise each view gets its own
        // ActionWebViewClient bound to this view's context.
        if (sWebViewClient != null) {
            webViewClient = sWebViewClient!!
        } else {
            webViewClient = ActionWebViewClient(context)
        }

    }

    /**
     * @see WebView.destroy
     */
    override fun destroy() {
        // Clears process-wide state, so views created after this get the default client and no
        // bridge until setClient and setJsHelper are called again.
        sWebViewClient = null
        setJsHelper(null, null)
        // The empty document blanks the page before detaching, and super.destroy comes last
        // because the view cannot be used after it.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        (parent as? ViewGroup)?.removeView(this)
        super.destroy()
    }

    companion object {

        /**
         * Public, so it can be assigned directly as well as through setClient.
         */
        var sWebViewClient: WebViewClient? = null
        var sIfDebug = false
        private var sCoreJsBridge: CoreJsBridge? = null
        private var sJsName: String? = null

        /**
         * Suffix appended to the context's cache directory by getCachePath.
         */
        val CACHE_PATCH: String? = "/web"
        //添加uc的ua
        val USERAGENT_UC: String? = " UCBrowser/11.6.4.950 "
        val USERAGENT_AGENTWEB: String? = " Web "


        /**
         * 开启调试模式
         */
        @JvmStatic
        fun setDebug(ifDebug: Boolean) {
            sIfDebug = ifDebug
        }

        @JvmStatic
        fun setClient(webViewClient: WebViewClient?) {
            sWebViewClient = webViewClient
        }

        @JvmStatic
        fun setJsHelper(name: String?, coreJsBridge: CoreJsBridge?) {
            // Note the argument order: the name comes first, then the bridge object.
            sCoreJsBridge = coreJsBridge
            sJsName = name
        }

        @JvmStatic
        fun getCachePath(context: Context?): String? {
            // If cacheDir's absolute path is "/x/cache", this returns "/x/cache/web".
            return context?.cacheDir?.absolutePath + CACHE_PATCH
        }
    }

}
