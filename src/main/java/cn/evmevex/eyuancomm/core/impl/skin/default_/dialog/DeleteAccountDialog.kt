/*
 * Shows a web page in an untitled dialog with a transparent background, built the same way as the
 * agreement dialog but without a title text view. The constructor runs initView, which inflates
 * the layout and assigns ivReturn and wvLoading. It then runs setupWebView, which adds a WebView
 * to the layout's container, configures it and loads the URL or an offline notice. The progress
 * bar is hidden when loading reaches 100 or an error is reported.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils

class DeleteAccountDialog(context: Context, url: String, isLandscape: Boolean): Dialog(context) {
    /**
     * Outside code can read this to wire a return action; only initView assigns it.
     */
    lateinit var ivReturn: ImageView
        private set
    /**
     * Public and settable. The web callbacks read it when they fire, so replacing it changes which
     * bar they hide.
     */
    lateinit var wvLoading: ProgressBar
    private val landscape: Boolean = isLandscape
    init {
        initView(context)
        this.setupWebView(url)
    }

    private fun initView(context: Context) {
        //设置对话框显示触摸外部不消失
        this.setCanceledOnTouchOutside(false)
        //设置背景为透明色
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //不显示标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // requestWindowFeature above must precede this setContentView. The ids below come from
        // ResUtils by resource name and type.
        val layout = ResUtils.getResId(context, "yyxx_delete_account_dialog_0", "layout")
        val root = LayoutInflater.from(context).inflate(layout, null)
        setContentView(root)

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))

        wvLoading = findViewById(ResUtils.getResId(context, "yyxx_webview_loading", "id"))
    }

    private fun setupWebView(url: String) {
        // The WebView is created in code and placed in the layout container. That container must
        // exist, or the non-null FrameLayout assignment throws.
        val webView = WebView(context)
        webView.isVerticalScrollBarEnabled = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val container : FrameLayout = findViewById(ResUtils.getResId(context, "yyxx_webview_container", "id"))
        webView.setBackgroundColor(Color.WHITE)
        container.addView(webView)

        val webSettings = webView.settings
        webSettings.allowFileAccess = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(false)
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setGeolocationEnabled(true)
        // Each resource is fetched from the network without using the cache. The flush below
        // writes cookies held in memory to persistent storage before loading.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        CookieManager.getInstance().flush()


        // A network check chooses between the real URL and an inline HTML notice. The mime string
        // carries the charset, and the null encoding means the text is not read as base64.
        if (DeviceInfoUtils.isNetworkConnected(context)) {
            webView.loadUrl(url)
        } else {
            val message = "网络异常,请检查重试"
            webView.loadData(message, "text/html; charset=UTF-8", null)
        }

        webView.setWebViewClient(object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                wvLoading.visibility = View.GONE
            }
            // Decides whether the WebView or this code loads an http or https URL. No back
            // history, or an unknown hit type such as when nothing was tapped, returns false and
            // lets the WebView load it. Otherwise loadUrl is called here and true marks the
            // navigation as handled. Other schemes return false.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (view.canGoBack() == false) {
                        return false
                    }
                    if (view.hitTestResult.type == WebView.HitTestResult.UNKNOWN_TYPE) {
                        return false
                    }
                    view.loadUrl(url)
                    return true
                }
                return false
            }
        })

        webView.setWebChromeClient(object : WebChromeClient() {

            // Hides the bar only at exactly 100; onReceivedError above also hides it on failure.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    wvLoading.visibility = View.GONE
                }
            }

            // The title is passed to the default client and shown nowhere in this dialog.
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }

            // Defers to the default client, so no file chooser of this dialog's own is opened.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        })


    }

}
