/*
 * Shows a web page from a given URL in a borderless dialog built from named layout and id
 * resources. The constructor inflates the layout and finds its views. It then creates a WebView,
 * adds it to the layout's container and loads the URL, or a fixed offline notice when the device
 * reports no network. Link navigation is decided by the nested client.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils

class AgreementDialog(context: Context, url: String, private val isLandscape: Boolean) :
    Dialog(context) {
    /**
     * Has a private setter so outside code can attach a handler to the return icon but cannot
     * replace it.
     */
    lateinit var ivReturn: ImageView
        private set
    private lateinit var tvTitle: TextView

    /**
     * initView must run first, because initWebView looks up the container inside the content view
     * that initView sets.
     */
    init {
        initView(context)
        initWebView(url)
    }

    private fun initView(context: Context){
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The framework requires window features to be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LayoutInflater.from(context).inflate(
            ResUtils.getResId(
                context,
                "yyxx_agreement_dialog_magic",
                "layout"
            ), null
        )
        setContentView(root)
        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
    }

    private fun initWebView(url: String){
        val webview = WebView(context)
        webview.isVerticalScrollBarEnabled = true
        webview.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        val container = findViewById<FrameLayout>(ResUtils.getResId(context,"yyxx_webview_container","id"))
        container.addView(webview)

        val webSettings = webview.settings
        webSettings.allowFileAccess = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(false)
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setGeolocationEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Writes the current cookies to persistent storage before the page request starts.
        CookieManager.getInstance().flush()

        if (DeviceInfoUtils.isNetworkConnected(context)) {
            webview.loadUrl(url)
        } else {
            webview.loadData("网络异常,请检查重试", "text/html; charset=UTF-8", null)
        }



        webview.webViewClient = AgreementWebViewClient()

    }

    class AgreementWebViewClient : WebViewClient() {
        /**
         * Returns false to let the WebView load the URL itself, and true after loading it by hand.
         * Both paths keep the page in this view. Non-http schemes, a view with no back history and
         * an unknown hit-test type all take the false path. A tapped link on a later page goes
         * through loadUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (!view.canGoBack()) {
                    // 如果不可点击回退，就通过
                    return false
                }
                if (view.hitTestResult.type == WebView.HitTestResult.UNKNOWN_TYPE) {
                    // 如果非正常点击，跳过
                    return false
                }
                view.loadUrl(url)
                return true
            }
            return false
        }

    }
}
